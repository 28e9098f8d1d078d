package norbero.twovoice.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import norbero.twovoice.TwoVoiceAndroidActivity;
import norbero.twovoice.messages.MessageTwoVoice;

/**
 * Runs one RFCOMM client connection with at most one ConnectThread and one ConnectedThread.
 * Results go to mHandler: what 1 is a state change (arg1 = state), 2 a parsed message, 3 a
 * completed write and 6 a failed write.
 */
public class TwoVoiceBluetoothService
{
    private static final String TAG = "TwoVoiceBluetoothService";
    private static final boolean D = true;
    private static final String NAME_SECURE   = "TwoVoiceBluetoothServiceSecure";
    private static final String NAME_INSECURE = "TwoVoiceBluetoothServiceInsecure";
    /**
     * Standard Serial Port Profile UUID, used for every outgoing connection.
     */
    private static final UUID MY_UUID_SECURE_CLIENT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID MY_UUID_SECURE_SERVER = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public static final int STATE_NONE       = 0;
    public static final int STATE_LISTEN     = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED  = 3;

    public TwoVoiceBluetoothService(Context context, Handler handler)
    {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    public TwoVoiceBluetoothService(Handler handler)
    {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    public void notifyConnectedThread()
    {
        if(D)
            Log.i(TAG, "Notify connected thread");
    }

    /**
     * Worker threads call this too. It sends what 1 even when the state does not change, so the
     * handler can receive repeated STATE_NONE messages.
     */
    private synchronized void setState(int state)
    {
        if(D)
            Log.d(TAG, "setState() " + mState + " -> " + state);

        mState = state;
       // Give the new state to the Handler so the UI Activity can update (what 1: state change)
        mHandler.obtainMessage(TwoVoiceAndroidActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState()
    {
        return mState;
    }

    public synchronized void start()
    {
        if (D)
            Log.d(TAG, "start");

        // Cancel any thread attempting to make a connection
        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        setState(STATE_NONE);
    }

    /**
     * The method holds the service lock until it returns. A failure or success from the new
     * thread, which goes through synchronized setState or connected(), therefore always arrives
     * after STATE_CONNECTING.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure)
    {
        if (D)
            Log.d(TAG, "connect to: " + device);

        // Cancel any thread attempting to make a connection
        if (mState == STATE_CONNECTING && mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(device, secure);
        // Started before setState; the ordering is still safe because of the lock held by this
        // method.
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /** Force disconnection */
    public synchronized void disconnect()
    {
        // ConnectedThread.cancel already sets STATE_NONE. connectionLost sends it again, so the
        // handler is notified even when no thread was running.
        Log.d(TAG, "Forcing disconnection");
        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        connectionLost();
    }

    /**
     * Called from ConnectThread.run. ConnectThread.cancel does nothing, so cancelling it here does
     * not close the socket being handed over. If cancel ever closes mmSocket, this hand-over
     * breaks.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, final String socketType)
    {
        if (D)
            Log.d(TAG, "connected, Socket Type:" + socketType);

        // Cancel the thread that completed the connection
        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket, socketType);
        // running is false only when the socket streams could not be obtained. cancel then closes
        // the socket and reports STATE_NONE, but the unstarted thread stays in mConnectedThread.
        if(mConnectedThread.running)
        {
            mConnectedThread.start();
            setState(STATE_CONNECTED);
        }
        else
        {
            mConnectedThread.cancel();
        }
    }

    // Stop all threads
    public synchronized void stop()
    {
        // Like disconnect, but without the extra connectionLost notification.
        if (D)
            Log.d(TAG, "stop");

        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        setState(STATE_NONE);
    }

    public void write(byte[] out)
    {
        ConnectedThread r;
        // The reference is taken under the lock and the write happens outside it. A blocking write
        // then does not hold up setState, which the reader thread also needs. If the state is not
        // connected, the bytes are silently dropped.
        synchronized (this)
        {
            if (mState != STATE_CONNECTED)
                return;
            r = mConnectedThread;
        }
        r.write(out); // Perform the write unsynchronized
    }

    /**
     * Writes to the Connected Thread in an unsynchronized manner, then closes the connection
     *
     * @param out The bytes to write
     * @see ConnectedThread#writeandclose(byte[])
     */
    public void doWriteAndClose(byte[] out)
    {
        // The connection is closed after the write whether it succeeded or failed.
        ConnectedThread r;
        synchronized (this)
        {
            if (mState != STATE_CONNECTED)
                return;
            r = mConnectedThread;
        }
        r.writeandclose(out);
    }

    private void connectionFailed()
    {
        setState(STATE_NONE);
    }

    private void connectionLost()
    {
        setState(STATE_NONE);
    }

    /**
     * Reads messages by polling available() every 2 ms rather than blocking in read, so a header
     * and then a body are each read only once bytes are present.
     */
    private class ConnectedThread extends Thread
    {
        private BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;
        public boolean running = false;

        public ConnectedThread(BluetoothSocket socket, String socketType)
        {
            Log.d(TAG, "create ConnectedThread: " + socketType);
            mmSocket = socket;
            try
            {
                mmInStream = mmSocket.getInputStream();
                mmOutStream = mmSocket.getOutputStream();
                running = true;
            }
            catch (IOException e)
            {
                Log.e(TAG, "temp sockets not created", e);
                mmInStream = null;
                mmOutStream = null;
            }
        }

        @Override
        public void run()
        {
            Log.i(TAG, "BEGIN mConnectedThread");
            int availableBytes = 0;
            while (running)
            {
                try
                {
                    // Read from the InputStream
                    // Instead of reading the input stream directly, we wait for a little bit
                    // We do this because we want to grab message by message
                    int count = 0;
                    MessageTwoVoice msg = null;

                    // Each sleep can throw InterruptedException, which ends the thread through the
                    // same path as an I/O error.
                    sleep(2);

                    // cancel() on another thread nulls the field; the closed stream then ends the read.
                    InputStream in = mmInStream;
                    if(null == in) throw new IOException();
                    /** do not change the loop below: wait for header */
                    do
                    {
                        // A cleared running flag leaves this wait loop; otherwise it spins until
                        // data arrives.
                        if(!running) break;
                        availableBytes = in.available();
                        if(availableBytes > 0) break;
                        sleep(2);
                        ++count;
                    }while(true);

                    if(D)
                       Log.i(TAG, "Waited for " + Integer.toString(count));

                    if(D)
                       Log.i(TAG, "available return " + Integer.toString(availableBytes));

                    // A null header means no body is read and waiting starts over.
                    msg = MessageTwoVoice.readHeader(in);
                    if(null != msg)
                    {
                        count = 0;
                        // Pauses 100 ms so the body has time to arrive before readBody consumes
                        // the stream.
                        sleep(100);
                        /** do not change the loop below */
                        do
                        {
                            availableBytes = in.available();
                            if(availableBytes > 0) break;
                            ++count;
                            sleep(2);
                        }while(true);
                        msg = MessageTwoVoice.readBody(in, msg);
                        if(D)
                           Log.i(TAG, "Waited for " + Integer.toString(count));
                        if(D)
                           Log.i(TAG, "available return " + Integer.toString(availableBytes));
                        // what 2: message read
                        mHandler.obtainMessage(TwoVoiceAndroidActivity.MESSAGE_READ, -1, -1, msg).sendToTarget();

                    }
                }
                catch (IOException e)
                {
                    // After cancel() the closed streams end the thread here; cancel() has already
                    // reported STATE_NONE, and a later report would undo a newer connection.
                    if(!running) break;
                    running = false;
                    Log.e(TAG, "disconnected", e);
                    // cancel and connectionLost each send STATE_NONE, so the handler gets what 1
                    // twice.
                    cancel();
                    connectionLost();
                    break;
                }
                catch (InterruptedException e)
                {
                    running = false;
                    Log.e(TAG, "Interrupted while waiting for the catch", e);
                    cancel();
                    connectionLost();
                    e.printStackTrace();
                    break;
                }
            }
            Log.d(TAG, "Exiting from RUN loop");
        }

        public void write(byte[] buffer)
        {
            try
            {
                mmOutStream.write(buffer);
                // Share the sent message back to the UI Activity (what 3: written)
                mHandler.obtainMessage(TwoVoiceAndroidActivity.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            }
            catch (IOException e)
            {
                // what 6: write failed
                mHandler.obtainMessage(TwoVoiceAndroidActivity.MESSAGE_WRITE_ERROR, -1, -1, buffer).sendToTarget();
                Log.e(TAG, "Exception during write", e);
                // A failed write tears down the connection. writeandclose does the same even after
                // success.
                cancel();
            }
        }

        public void writeandclose(byte[] buffer)
        {
            try
            {
                mmOutStream.write(buffer);
                // Share the sent message back to the UI Activity (what 3: written)
                mHandler.obtainMessage(TwoVoiceAndroidActivity.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            }
            catch (IOException e)
            {
                // what 6: write failed
                mHandler.obtainMessage(TwoVoiceAndroidActivity.MESSAGE_WRITE_ERROR, -1, -1, buffer).sendToTarget();
                Log.e(TAG, "Exception during write", e);
            }
            cancel();
        }

        /**
         * Safe to call more than once, because every resource is null-checked and then nulled.
         * setState needs the service lock, so this waits if another thread holds it. Closing the
         * streams makes a pending available() or read fail, which ends run() through its
         * IOException path. The fields are nulled even if a close throws.
         */
        public void cancel()
        {
            try
            {
                setState(STATE_NONE);
                running = false;
                if(mmInStream != null)
                {
                    mmInStream.close();
                }

                if(mmOutStream != null)
                {
                   mmOutStream.close();
                }

                if(mmSocket != null)
                {
                   mmSocket.close();
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "close() of connect socket failed", e);
            }
            mmInStream = null;
            mmOutStream = null;
            mmSocket = null;
        }
    }

    /**
     * One connection attempt. The socket is always created with the SPP UUID, whatever the secure
     * argument.
     */
    private class ConnectThread extends Thread
    {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private String mSocketType;

        public ConnectThread(BluetoothDevice device, boolean secure)
        {
            BluetoothSocket tmp = null;
            mmDevice = device;
            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            // Always use secure
            mSocketType = "Secure";
            try
            {
               tmp = device.createRfcommSocketToServiceRecord(MY_UUID_SECURE_CLIENT);
            }
            catch (IOException e)
            {
               Log.e(TAG, "Socket Type: " + mSocketType + "create() failed", e);
            }
            mmSocket = tmp;
        }

        @Override
        public void run()
        {
            Log.i(TAG, "BEGIN mConnectThread SocketType:" + mSocketType);
            setName("ConnectThread" + mSocketType);

            // Make a connection to the BluetoothSocket
            if (mAdapter.isDiscovering())
            {
                mAdapter.cancelDiscovery();  // Cancel discovery because it will slow down a connection
            }
            // Socket creation failed in the constructor: report STATE_NONE without trying to
            // connect.
            if (mmSocket == null)
            {
                connectionFailed();
                return;
            }
            // Blocks until connected or failed. cancel() cannot interrupt it, so the attempt
            // always runs to completion.
            try
            {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket.connect();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Cannot connect mmSocket to the bluetooth device", e);
                try
                {
                    if (mmSocket != null)
                    {
                        mmSocket.close();
                    }
                }
                catch (IOException e2)
                {
                    Log.e(TAG, "unable to close() " + mSocketType + " socket during connection failure", e2);
                }
                connectionFailed();
                return;
            }
            // Start the connected thread
            connected(mmSocket, mmDevice, mSocketType);
        }

        /**
         * Does nothing. connected() relies on this so the socket it receives stays open.
         */
        public void cancel()
        {
        }
    }
}
