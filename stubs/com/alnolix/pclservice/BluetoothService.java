// Stand-in for the payment-terminal library's BluetoothService (com.alnolix.pclservice), written from
// its callers BluetoothThread and IpThread. An Android Service that runs BluetoothThread, the RFCOMM
// link to the terminal whose address is kept in the library's preference file; while that link is
// up, IpThread serves the local socket and two relay threads join them: what the terminal sends goes
// through IpTxQueue to the local client, what the client sends goes through IpRxQueue to the terminal.
package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothService extends Service {

    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The preference file BluetoothThread keeps its connect mode in, and its key for the terminal's address. */
    public static final String PREFERENCE_FILE = "com.alnolix.pclservicelib.PREFERENCE_FILE";
    public static final String ADDRESS_KEY = "BtAddress";

    final BlockingQueue<byte[]> IpTxQueue = new LinkedBlockingQueue<>();
    final BlockingQueue<byte[]> IpRxQueue = new LinkedBlockingQueue<>();
    volatile CountDownLatch mLatch;
    volatile boolean mBtConnected;
    BluetoothAdapter mBtAdapter;
    String mBtRemoteAddress;
    volatile IpThread mIpThread;
    IpTxThread mIpTxThread;
    IpRxThread mIpRxThread;
    private BluetoothThread mBtThread;

    /** IpThread sends 4920 when its client goes away; what the terminal sent for that client is dropped. */
    final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4920) IpTxQueue.clear();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mBtAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mBtThread == null || !mBtThread.isAlive()) {
            mBtThread = new BluetoothThread(this);
            mBtThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mBtThread != null) mBtThread.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The terminal's Bluetooth address, or null while none is configured. */
    String getBluetoothAddress() {
        return getApplicationContext().getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE).getString(ADDRESS_KEY, null);
    }

    /** Takes each message from its queue, counting down mLatch once it runs, until cancel(). */
    abstract class QueueThread extends Thread {
        private final BlockingQueue<byte[]> queue;
        private volatile boolean running = true;

        QueueThread(BlockingQueue<byte[]> queue) {
            this.queue = queue;
        }

        abstract void send(byte[] bytes);

        @Override
        public void run() {
            mLatch.countDown();
            while (running) {
                try {
                    send(queue.take());
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        void cancel() {
            running = false;
            interrupt();
        }
    }

    /** Terminal to local client. */
    class IpTxThread extends QueueThread {
        IpTxThread(BlockingQueue<byte[]> queue) { super(queue); }

        @Override
        void send(byte[] bytes) {
            IpThread ip = mIpThread;
            if (ip != null) ip.write(bytes);
        }
    }

    /** Local client to terminal. */
    class IpRxThread extends QueueThread {
        IpRxThread(BlockingQueue<byte[]> queue) { super(queue); }

        @Override
        void send(byte[] bytes) {
            mBtThread.write(bytes);
        }
    }
}
