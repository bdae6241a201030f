/*
 * Serves one local client at a time on a LocalServerSocket and relays data between it and the
 * Bluetooth side. run() opens the server, counts down bluetoothService.mLatch, then loops: it
 * accepts a client when none is connected, reads its bytes in chunks of up to 8192 and puts copies
 * into IpRxQueue. When the client disconnects or a read or put fails, the streams and client
 * socket are closed, message 4920 is dispatched on bluetoothService.mUpdateHandler, and the next
 * pass accepts a new client. write() sends bytes back to the current client. cancel() stops the
 * loop, and clean() then closes what is left.
 */
package com.alnolix.pclservice;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class IpThread extends Thread {

    private final BluetoothService bluetoothService;

	/**
	 * Used only as the suffix of the local socket name, giving "127.0.0.1.5184"; it is not bound
	 * as a TCP port.
	 */
	private static final int RCVPORT = 5184;
    private LocalServerSocket mmIpServerSocket;
    private LocalSocket mmIpSocket;

    private InputStream mmIpInStream;
    private OutputStream mmIpOutStream;
    /**
     * Static lock shared by all instances; it keeps write() and closeIpStreams() from using the
     * output stream at the same time.
     */
    private static final Object mIpOutStreamLock = new Object();
    /**
     * Volatile so the loop in run() sees a cancel() made from another thread.
     */
    private volatile boolean mmIpRunning;

    public IpThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
        mmIpServerSocket = null;
        mmIpSocket = null;
        mmIpInStream = null;
        mmIpOutStream = null;
    }

    public void run() {
        PclService.PclLog.d("PCLSERVICELIB_2.10.00", "IpThread: Started");

        try {
            mmIpServerSocket = new LocalServerSocket("127.0.0.1." + RCVPORT);
        } catch (IOException e) {
            // The latch is counted down on this failure as well, so the await in
            // BluetoothThread.manageConnectedSocket does not wait forever; the thread then ends.
            PclService.PclLog.w("PCLSERVICELIB_2.10.00", "IpThread: new ServerSocket failed");
            bluetoothService.mLatch.countDown();
            return;
        }

        bluetoothService.mLatch.countDown();
        mmIpRunning = true;

        while (mmIpRunning) {

            byte[] tmpBuffer = new byte[8192];
            int bytes;

            // A new client is accepted only after closeIpStreams() has cleared the previous one,
            // so at most one client is served at a time.
            if (mmIpSocket == null && mmIpServerSocket != null) {
                try {
                    //call is blocking, will be interrupted by calling .close
                    mmIpSocket = mmIpServerSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                    //sleep 1 sec before retry to accept connection
                    try {
                        sleep(1000);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        PclService.PclLog.d("PCLSERVICELIB_2.10.00", "IpThread: Interrupted");
                        break;
                    }
                }

                // Stream errors are only printed; with a null input stream the read step below is
                // skipped on this pass.
                if (mmIpSocket != null) {
                    PclService.PclLog.d("PCLSERVICELIB_2.10.00", "IpThread: Connection accepted");
                    try {
                        mmIpInStream = mmIpSocket.getInputStream();
                        mmIpOutStream = mmIpSocket.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (mmIpInStream != null) {
                try {
                    bytes = mmIpInStream.read(tmpBuffer);
                    // End of stream, a failed put and a read error all get the same handling:
                    // close this client and dispatch message 4920.
                    if (bytes == -1) {
                        PclService.PclLog.d("PCLSERVICELIB_2.10.00", "IpThread: End of stream");
                        closeIpStreams();
                        // dispatchMessage runs the handler right here on this thread instead of
                        // queuing the message.
                        Message msg = bluetoothService.mUpdateHandler.obtainMessage(4920);
                        bluetoothService.mUpdateHandler.dispatchMessage(msg);
                    } else {
                        try {
                            // Example: a 100-byte read puts a new 100-byte array on IpRxQueue,
                            // leaving the buffer free for the next read.
                            byte[] sendMsg = Arrays.copyOf(tmpBuffer, bytes);
                            bluetoothService.IpRxQueue.put(sendMsg);
                        } catch (InterruptedException e) {
                            PclService.PclLog.d("PCLSERVICELIB_2.10.00", "IpThread: InterruptedException(put)");
                            closeIpStreams();
                            Message msg = bluetoothService.mUpdateHandler.obtainMessage(4920);
                            bluetoothService.mUpdateHandler.dispatchMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.10.00", "IpThread: IOException(read) " + e.getMessage());
                    closeIpStreams();
                    Message msg = bluetoothService.mUpdateHandler.obtainMessage(4920);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg);
                }
            }
        }

        clean();

        PclService.PclLog.d("PCLSERVICELIB_2.10.00", "IpThread: Ended");
    }

    /**
     * Final teardown after the loop: shuts down and closes the client socket, closes the server
     * socket, and clears both references.
     */
    private void clean() {
        PclService.PclLog.d("PCLSERVICELIB_2.10.00", String.format("IpThread: clean"));
        if (mmIpSocket != null) {
            try {
                mmIpSocket.shutdownOutput();
                mmIpSocket.shutdownInput();
                mmIpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpSocket = null;
        }
        if (mmIpServerSocket != null) {
            try {
                mmIpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpServerSocket = null;
        }
    }

    /**
     * Each write is flushed at once; with no client connected the bytes are dropped, and write
     * errors are only logged.
     */
    public void write(byte[] buffer) {
        //synchronized to allow closing the output stream in other threads
        synchronized (mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.write(buffer);
                    mmIpOutStream.flush();
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.10.00", "IpThread: write IOException");
                }
            }
        }
    }

    /**
     * Closing the client socket and input stream unblocks a pending read(), and the interrupt
     * wakes the one-second retry sleep; the references are cleared later by clean().
     */
    public void cancel() {
        PclService.PclLog.d("PCLSERVICELIB_2.10.00", "IpThread: cancel");
        mmIpRunning = false;
        if (mmIpSocket != null) {
            try {
                mmIpSocket.shutdownOutput();
                mmIpSocket.shutdownInput();
                mmIpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mmIpServerSocket != null) {
            try {
                mmIpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mmIpInStream != null) {
            try {
                mmIpInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.interrupt();
    }

    /**
     * Clears the stream and client socket references so the next pass of run() goes back to
     * accept(); the output stream is closed under the lock so this cannot happen in the middle of
     * a write().
     */
    private void closeIpStreams() {
        PclService.PclLog.d("PCLSERVICELIB_2.10.00", "IpThread: closeIpStreams");
        if (mmIpInStream != null) {
            try {
                mmIpInStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            mmIpInStream = null;
        }
        synchronized (mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmIpOutStream = null;
            }
        }

        if (mmIpSocket != null) {
            try {
                mmIpSocket.shutdownOutput();
                mmIpSocket.shutdownInput();
                mmIpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpSocket = null;
        }
    }

}
