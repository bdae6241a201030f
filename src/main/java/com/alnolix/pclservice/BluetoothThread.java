/*
 * Keeps a Bluetooth RFCOMM link to the configured terminal and bridges it to the local IP-side
 * threads of BluetoothService. run() loops: it waits for a terminal address and connects using one
 * of two strategies, remembered in SharedPreferences as ConnectMode. On success it starts
 * IpThread, IpTxThread and IpRxThread, waits on a latch until they have started, then copies every
 * chunk read from Bluetooth into IpTxQueue until the stream ends, tears everything down and starts
 * over. Failed connects back off exponentially. write() lets other threads send to the terminal,
 * and cancel() stops the loop; a static lock keeps writes and closes from overlapping.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

class BluetoothThread extends Thread {

    /**
     * Owner whose fields this thread reads and writes: remote address, adapter, connected flag,
     * latch, IP thread references and both queues.
     */
    private final BluetoothService bluetoothService;

	private BluetoothSocket mmBtSocket = null;
	private InputStream mmBtInStream;
	private OutputStream mmBtOutStream;
	private boolean mmBtRunning;
	private BluetoothDevice mmBtDevice;
	/**
	 * True when there is no open socket to tear down; closeBtSocket checks it so a socket is
	 * closed at most once, and connect() clears it whenever a new socket is made.
	 */
	private boolean mmBtSocketClosed = true;
	/**
	 * Cached copy of the persisted ConnectMode. When it is 0, connect() sets it to 1 or 2 after
	 * the first strategy that works, and it resets it to 0 when the reflective call fails, so
	 * later runs go straight to the strategy that worked.
	 */
	private int mmConnectMode = 0; // 0=first-time/Error  1=getMethod  2=clientSocket

	/**
	 * Static, so every BluetoothThread instance shares it; it keeps write() from running while a
	 * stream or the socket is being closed.
	 */
	private static final Object mBtSocketLock = new Object();

	BluetoothThread(BluetoothService bluetoothService) {
		this.bluetoothService = bluetoothService;
	}

	private void manageConnectedSocket() {
		//Create threads using latch
		bluetoothService.mLatch = new CountDownLatch(3);
		bluetoothService.mIpThread = new IpThread(bluetoothService);
		bluetoothService.mIpThread.start();
		bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
		bluetoothService.mIpTxThread.start();
		bluetoothService.mIpRxThread = bluetoothService.new IpRxThread(bluetoothService.IpRxQueue);
		bluetoothService.mIpRxThread.start();
		//Wait for all threads to be completely started
		try {
			// An interruption is only printed, so the method can return before all three threads
			// have signalled.
			bluetoothService.mLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		PclService.PclLog.d("PCLSERVICELIB_2.10.00", "manageConnectedSocket Threads running");
	}

	/**
	 * A thread is cancelled only if it exists and is still alive; the references stay in place and
	 * are replaced on the next connection.
	 */
	private void manageDisconnectedSocket() {
		//Disconnect all Local threads
		if(bluetoothService.mIpTxThread != null && (bluetoothService.mIpTxThread.isAlive())) bluetoothService.mIpTxThread.cancel();
		if(bluetoothService.mIpRxThread != null && (bluetoothService.mIpRxThread.isAlive())) bluetoothService.mIpRxThread.cancel();
		if(bluetoothService.mIpThread != null && (bluetoothService.mIpThread.isAlive())) bluetoothService.mIpThread.cancel();
	}

	/**
	 * commit() writes synchronously, so the mode is stored before connect() continues.
	 */
	private void writeConnectMode(int value) {
		SharedPreferences sharedPref = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("ConnectMode", value);
		editor.commit();
	}

	private int readConnectMode() {
		SharedPreferences sharedPref = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
		// Defaults to 0 when nothing is stored, which makes the first connect() try both
		// strategies.
		return sharedPref.getInt("ConnectMode", 0);
	}

	/**
	 * Returns whether a link came up and also stores it in bluetoothService.mBtConnected. In mode
	 * 0 the reflective socket is tried first: success saves mode 1, and failure falls through to a
	 * second try one second later, which saves mode 2 on success. Mode 1 skips the second try
	 * unless the reflective socket could not be made, because that resets the mode to 0. Mode 2
	 * goes straight to the second try.
	 */
	private boolean connect() {

		bluetoothService.mBtConnected = false;

		if (mmConnectMode != 2) {
			// try connection using Method
			try {
				// createInsecureRfcommSocket(int) is reached by reflection and invoked with 7; a
				// failure to find or call it resets a remembered mode to 0.
				Method m = mmBtDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
				try {
					mmBtSocket = (BluetoothSocket) m.invoke(mmBtDevice, 7);
					mmBtSocketClosed = false;
				} catch (Exception e) {
					PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Failed to create socket(1)");
					e.printStackTrace();
					if(mmConnectMode != 0) {
						mmConnectMode = 0;
						writeConnectMode(mmConnectMode);
					}
				}
			} catch (Exception e) {
				PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Failed to get method(1)");
				e.printStackTrace();
				if(mmConnectMode != 0) {
					mmConnectMode = 0;
					writeConnectMode(mmConnectMode);
				}
			}

			if (mmBtSocket != null) {
				PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Trying to connect(1)");
				try {
					mmBtSocket.connect();
					bluetoothService.mBtConnected = true;
					if (mmConnectMode == 0) {
						mmConnectMode = 1;
						writeConnectMode(mmConnectMode);
					}
				} catch (IOException e) {
					PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Connection failed(1)");
					closeBtSocket();
				}
			}
		}

		// Runs in mode 0 or 2 when the first try did not connect; the one-second pause comes
		// before the second socket is created.
		if ((mmConnectMode != 1) && !bluetoothService.mBtConnected) {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				// Restoring the interrupt flag makes the backoff sleep in run() throw at once, so
				// run() leaves its loop.
				Thread.currentThread().interrupt();
				PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Interrupted");
				return false;
			}
			// try connection using ClientSocket
			try {
				mmBtSocketClosed = false;
				// Standard service-record lookup using BluetoothService.SPP_UUID.
				mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
			} catch (IOException e) {
				e.printStackTrace();
				PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Failed to create socket(2)");
			}

			if (mmBtSocket != null) {
				PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Trying to connect(2)");
				try {
					mmBtSocket.connect();
					bluetoothService.mBtConnected = true;
					if (mmConnectMode == 0) {
						mmConnectMode = 2;
						writeConnectMode(mmConnectMode);
					}
				} catch (IOException e) {
					PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Connection failed(2)");
					closeBtSocket();
				}
			}
		}

		if(bluetoothService.mBtConnected)
			PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Connection succeeded");

		return bluetoothService.mBtConnected;
	}

	/**
	 * The outer loop waits for an address, connects, pumps data, and starts over after the link
	 * drops. It ends when cancel() clears mmBtRunning or a backoff sleep is interrupted.
	 */
	public void run() {
		PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Started");

        // Discovery is stopped first because an ongoing scan slows connection attempts.
        bluetoothService.mBtAdapter.cancelDiscovery();

        mmBtRunning = true;
		// Read once per run; after that the field keeps any mode saved by connect() across
		// reconnects.
		mmConnectMode = readConnectMode();
		int mmBtConnectionErrors = 0;

		while (mmBtRunning) {
			// Re-read on every pass, so a changed terminal address takes effect on the next
			// reconnect.
			bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
			if (bluetoothService.mBtRemoteAddress == null) {
				// Polls once a second until an address appears; an interrupt only wakes the sleep,
				// and the mmBtRunning check lets cancel() end the wait.
				do {
					PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: No terminal configured!");
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if (!mmBtRunning) { break; }
					bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
				} while(bluetoothService.mBtRemoteAddress == null);
			}

			if (!mmBtRunning) {
				break;
			}

			mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);

			if (connect()) {
                mmBtConnectionErrors = 0;

                // cancel() may have run during connect(); then no streams are opened and the read
                // loop below exits at once because mmBtRunning is false.
                if (mmBtRunning) {
					try {
						mmBtInStream = mmBtSocket.getInputStream();
						mmBtOutStream = mmBtSocket.getOutputStream();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Blocks until the three IP-side threads have started, before any data is
					// queued.
					manageConnectedSocket();
				} else {
					PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Cancelled");
				}

                // The buffer is reused across reads; each chunk is copied to its exact length
                // before queuing.
                byte[] tmpBuffer = new byte[8192];
                int bytes;

                // closeBtStreams() clears mBtConnected, and that ends this loop after an end of
                // stream, a read error or an interrupted put.
                while ((mmBtRunning && bluetoothService.mBtConnected)) {
                    bytes = -1;
                    Arrays.fill(tmpBuffer, (byte) 0);
                    if (mmBtInStream != null) {
                        try {
                            bytes = mmBtInStream.read(tmpBuffer);
                        } catch (IOException e) {
                            PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: read IOException (stream closed)");
                            bytes = -1;
                        }
                    }
                    // A read error is handled like end of stream: streams and socket are closed,
                    // the IP-side threads are cancelled, and the thread waits four seconds before
                    // the outer loop reconnects.
                    if (bytes == -1) {
                        PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: read returns -1 (end stream)");
                        closeBtStreams();
						manageDisconnectedSocket();
						try {
							sleep(4000);
						} catch (InterruptedException e) {
							PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: interrupted");
						}
                    } else {
                        try {
                            // Example: a 20-byte read queues a new 20-byte array, so the next read
                            // can overwrite the buffer without changing the queued data.
                            byte[] sendMsg = Arrays.copyOf(tmpBuffer, bytes);
                            bluetoothService.IpTxQueue.put(sendMsg);
                        } catch (InterruptedException intEx) {
                            intEx.printStackTrace();
							closeBtStreams();
							manageDisconnectedSocket();
                        }
                    }
                }
			} else {
				try {
					// Backoff after a failed connect is 1, 2, 4, then 8 seconds, and it stays at 8
					// because the exponent stops at 3; a successful connect resets it to 0.
					sleep((long)(1000.0 * Math.pow(2.0, mmBtConnectionErrors)));
					if (mmBtConnectionErrors < 3) { mmBtConnectionErrors ++; }
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Interrupted");
					break;
				}
			}
		}
		// Final teardown on every exit from the loop.
		closeBtStreams();
		manageDisconnectedSocket();

		PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Ended");
	}

	/**
	 * Sends bytes to the terminal for other threads. While no output stream is open the data is
	 * dropped, and a write error is only logged.
	 */
	public void write(byte[] buffer) {
		//synchronized to allow closeinputstream in main thread
		synchronized (mBtSocketLock) {
			if (mmBtOutStream != null) {
				try {
					mmBtOutStream.write(buffer);
				} catch (IOException e) {
					PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: write IOException (stream closed)");
				}
			}
		}
	}

	/**
	 * Clearing the flag stops both loops, closing the streams unblocks a pending read, and the
	 * interrupt wakes any sleep in progress.
	 */
	void cancel() {
		PclService.PclLog.d("PCLSERVICELIB_2.10.00", "BtThread: Cancelling...");
		mmBtRunning = false;
		closeBtStreams();
		this.interrupt();
	}

	/**
	 * Closes in this order: input stream, output stream under the lock, the socket, and last the
	 * connected flag that ends the read loop in run().
	 */
	private void closeBtStreams() {
		closeInStream();
		synchronized (mBtSocketLock) {
			if(mmBtOutStream != null) {
				try {
					mmBtOutStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mmBtOutStream = null;
			}
		}
		closeBtSocket();
		bluetoothService.mBtConnected = false;
	}

	/**
	 * Closes the input stream but keeps the reference; run() reassigns it on the next connection.
	 */
	public void closeInStream() {
		synchronized (mBtSocketLock) {
			if(mmBtInStream != null) {
				try {
					mmBtInStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs the reflective teardown and then the normal close, each in its own try, so a failure in
	 * the first still lets close() run; a null socket is ignored.
	 */
	private static void cleanClose(BluetoothSocket btSocket) {

		if (btSocket == null) return;

		try {
			cleanCloseFix(btSocket);
		}
		catch (Exception e) {
			PclService.PclLog.e("PCLSERVICELIB_2.10.00", "Exception during BluetoothSocket close bug fix: " + e.toString());
		}

		try {
			btSocket.close();
		} catch (Exception e) {
			PclService.PclLog.e("PCLSERVICELIB_2.10.00", "Exception during BluetoothSocket close: " + e.toString());
		}
	}

	/**
	 * Holding the socket's own monitor, it reads the private mSocket field as a LocalSocket, shuts
	 * down both directions, closes it and stores null back, then closes the private mPfd
	 * ParcelFileDescriptor and nulls that too. A missing or unreadable field is logged and that
	 * step skipped; an IOException from shutdown or close ends the method and is logged by
	 * cleanClose.
	 */
	private static void cleanCloseFix(BluetoothSocket btSocket) throws IOException {
		synchronized (btSocket) {
			Field socketField = null;
			LocalSocket mSocket = null;

			try {
				socketField = btSocket.getClass().getDeclaredField("mSocket");
				socketField.setAccessible(true);
				mSocket = (LocalSocket) socketField.get(btSocket);
			}
			catch (Exception e) {
				PclService.PclLog.e("PCLSERVICELIB_2.10.00", "Exception getting mSocket in cleanCloseFix(): " + e.toString());
			}

			if (mSocket != null) {
				mSocket.shutdownInput();
				mSocket.shutdownOutput();
				mSocket.close();
				mSocket = null;

				try {
					socketField.set(btSocket, mSocket);
				}
				catch (Exception e) {
					PclService.PclLog.e("PCLSERVICELIB_2.10.00", "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
				}
			}

			Field pfdField = null;
			ParcelFileDescriptor mPfd = null;

			try {
				pfdField = btSocket.getClass().getDeclaredField("mPfd");
				pfdField.setAccessible(true);
				mPfd = (ParcelFileDescriptor) pfdField.get(btSocket);
			}
			catch (Exception e) {
				PclService.PclLog.e("PCLSERVICELIB_2.10.00", "Exception getting mPfd in cleanCloseFix(): " + e.toString());
			}

			if (mPfd != null) {
				mPfd.close();
				mPfd = null;

				try {
					pfdField.set(btSocket, mPfd);
				}
				catch (Exception e) {
					PclService.PclLog.e("PCLSERVICELIB_2.10.00", "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
				}
			}
		}
	}

	/**
	 * Closes the current socket at most once; connect() clears mmBtSocketClosed whenever it makes
	 * a new one.
	 */
	private void closeBtSocket() {
		synchronized (mBtSocketLock) {
			if (mmBtSocket != null && !mmBtSocketClosed) {
				cleanClose(mmBtSocket);
				mmBtSocketClosed = true;
			}
		}
	}
}
