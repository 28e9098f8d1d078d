/*
 * Stand-in for the door-entry module, a device we don't have. It shows up in the app's Bluetooth
 * discovery, accepts the RFCOMM link the app opens (under Robolectric the socket's streams are
 * ShadowBluetoothSocket's pipes) and answers each frame from what it holds: a model (1: plain
 * checksum, 2: checksum + 1), a firmware 0-3, a PIN, the 43-byte configuration, the 104-byte
 * additional block and the user, door-code and key records. Delete clears, write stores, read
 * returns. The frames are built with the app's own message classes.
 */
package norbero.twovoice;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import norbero.twovoice.messages.MessageTwoVoice;
import norbero.twovoice.messages.MessageTxRecordReq;
import norbero.twovoice.messages.MessageTxRecordResp;

import static org.robolectric.Shadows.shadowOf;

public class TwoVoiceModule implements Runnable {
	private static final byte AUTH = 0x15, DELETE = 0x07, WRITE = 0x01, READ = 0x02, PARAMS = 0x03, ADDITIONAL = 0x19;
	private static final byte[] RECORD_COMMANDS = {0, 0, 0x08, 0x14, 0x16};

	public volatile int model = 1;
	public volatile int firmware = 0;
	public volatile String pin = "1234";
	/** Records each list can hold; past it a record is refused with a memory error. */
	public volatile int capacity = Integer.MAX_VALUE;
	/** Milliseconds between the two halves of each answer, as a radio link may split a frame. */
	public volatile int pause = 0;
	public final byte[] configuration = new byte[43];
	public final byte[] additional = new byte[104];
	/** Records by type: 2 users, 3 door codes, 4 keys. */
	private final List<List<byte[]>> records = new ArrayList<List<byte[]>>();
	public final BluetoothDevice device;

	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private volatile boolean mAnnouncing = false;
	private final Application mApp = RuntimeEnvironment.getApplication();
	private int mPushing = 0;
	private int mPushed = 0;

	public TwoVoiceModule(String name, String address) {
		for (int i = 0; i < 5; i++)
			records.add(new ArrayList<byte[]>());
		device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		mAdapter.enable();
		Thread thread = new Thread(this, "TwoVoiceModule");
		thread.setDaemon(true);
		thread.start();
	}

	public List<byte[]> users() {
		return records.get(2);
	}

	public List<byte[]> doorCodes() {
		return records.get(3);
	}

	public List<byte[]> keys() {
		return records.get(4);
	}

	@Override
	public void run() {
		BluetoothSocket socket = null;
		while (mApp == RuntimeEnvironment.getApplication()) {
			try {
				if (socket == null)
					socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
				socket = serve(socket);
			} catch (IOException e) {
				socket = null;
				ShadowBluetoothDevice.reset();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Serves one link until the app closes it, and returns the socket for the next link: the
	 * device hands out one socket until it is reset, and a closed one can't connect again.
	 */
	private BluetoothSocket serve(BluetoothSocket socket) throws IOException, InterruptedException {
		ShadowBluetoothSocket shadow = shadowOf(socket);
		InputStream in = shadow.getOutputStreamSink();
		OutputStream out = shadow.getInputStreamFeeder();
		BluetoothSocket next = null;
		mPushing = 0;
		while (mApp == RuntimeEnvironment.getApplication()) {
			announce();
			if (next == null && socket.isConnected()) {
				ShadowBluetoothDevice.reset();
				next = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
			}
			if (next != null && !socket.isConnected() && in.available() == 0)
				return next;
			if (in.available() < 6) {
				Thread.sleep(5);
				continue;
			}
			byte[] header = new byte[6];
			readFully(in, header);
			byte[] frame = new byte[6 + (header[5] & 0xFF) + 1];
			System.arraycopy(header, 0, frame, 0, 6);
			while (in.available() < frame.length - 6)
				Thread.sleep(2);
			readFully(in, frame, 6);
			try {
				answer(new MessageTwoVoice(frame), out);
			} catch (IOException e) {
				// the app closed its end while the module answered
			}
		}
		throw new InterruptedException("the test that made this module is over");
	}

	/** Once the app starts discovery the module is found, and discovery ends. */
	private void announce() {
		if (!mAdapter.isDiscovering() || mAnnouncing)
			return;
		mAnnouncing = true;
		mMain.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.cancelDiscovery();
				RuntimeEnvironment.getApplication().sendBroadcast(
						new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
				mAnnouncing = false;
			}
		});
	}

	private void answer(MessageTwoVoice m, OutputStream out) throws IOException {
		byte[] data = m.mData;
		int type = (data == null || data.length == 0) ? 0 : data[0];
		switch (m.mCommand) {
		case AUTH:
			if (type == 0x01)
				send(out, AUTH, m.mFrameNo, false, authAnswer(data));
			break;
		case DELETE:
			records.get(type).clear();
			send(out, DELETE, m.mFrameNo, false, new byte[] {0});
			break;
		case WRITE:
			if (type >= 2 && type <= 4)
				records.get(type).clear();
			send(out, WRITE, m.mFrameNo, false, new byte[] {0});
			break;
		case PARAMS:
			System.arraycopy(data, 0, configuration, 0, configuration.length);
			send(out, PARAMS, m.mFrameNo, false, new byte[] {0});
			break;
		case ADDITIONAL:
			System.arraycopy(data, 0, additional, 0, additional.length);
			send(out, ADDITIONAL, m.mFrameNo, false, new byte[] {0});
			break;
		case READ:
			if (type == 1 || type == 5) {
				send(out, READ, m.mFrameNo, false, (type == 1 ? configuration : additional).clone());
			} else if (records.get(type).isEmpty()) {
				send(out, READ, m.mFrameNo, false, new byte[] {3});
			} else {
				int n = records.get(type).size();
				send(out, READ, m.mFrameNo, false, new byte[] {0, (byte) (n >> 8), (byte) n});
				mPushing = type;
				mPushed = 0;
				pushNext(out);
			}
			break;
		default:
			int recordType = recordType(m.mCommand);
			if (recordType == 0)
				break;
			if (m.mIsRequest) {
				// A record uploaded by the app: store it and acknowledge it.
				MessageTxRecordResp ack = new MessageTxRecordResp(new MessageTxRecordReq(m));
				if (records.get(recordType).size() < capacity)
					records.get(recordType).add(data);
				else
					ack.setMemoryError(m.mFrameNo);
				send(out, ack.mCommand, ack.mFrameNo, false, ack.mData);
			} else if (mPushing != 0) {
				// The app acknowledged a pushed record.
				pushNext(out);
			}
			break;
		}
	}

	private byte[] authAnswer(byte[] data) {
		boolean accepted = data.length == pin.length() + 1;
		for (int i = 0; accepted && i < pin.length(); i++)
			accepted = data[i + 1] == pin.charAt(i) - '0';
		byte result = (byte) (accepted ? 0 : 1);
		if (firmware == 0)
			return new byte[] {0, 0, configuration[13], result};
		byte[] bits = {0, 0x40, 0x00, (byte) 0x80};
		return new byte[] {0, 0, configuration[13], bits[firmware], result};
	}

	private void pushNext(OutputStream out) throws IOException {
		if (mPushed >= records.get(mPushing).size()) {
			mPushing = 0;
			return;
		}
		mPushed++;
		send(out, RECORD_COMMANDS[mPushing], mPushed, true, records.get(mPushing).get(mPushed - 1));
	}

	private static int recordType(byte command) {
		for (int i = 2; i < RECORD_COMMANDS.length; i++)
			if (RECORD_COMMANDS[i] == command)
				return i;
		return 0;
	}

	private void send(OutputStream out, byte command, int frameNo, boolean request, byte[] data) throws IOException {
		byte[] frame = new MessageTwoVoice(request, command, frameNo, data, model == 2).encodeMessage();
		int first = pause > 0 ? frame.length / 2 : frame.length;
		out.write(frame, 0, first);
		out.flush();
		try {
			Thread.sleep(pause);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		out.write(frame, first, frame.length - first);
		out.flush();
	}

	private static void readFully(InputStream in, byte[] b) throws IOException {
		readFully(in, b, 0);
	}

	private static void readFully(InputStream in, byte[] b, int from) throws IOException {
		for (int n = from; n < b.length; )
			n += in.read(b, n, b.length - n);
	}
}
