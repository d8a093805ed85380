/*
 * Keeps save data as flat arrays in memory and persists them as one record in a named RMS store.
 * Callers size the arrays with allocate, then append or read entries through the int and byte
 * methods, which locate each entry through the length tables and a per-array cursor. save
 * serializes every allocated array in a fixed order into record 1. load reads it back in the same
 * order, so allocate must first be called with the same counts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {
	private RecordStore store;
	private String storeName;
	private int[] intValues;
	private byte[] byteValues;
	private boolean[] boolValues;
	/**
	 * Holds one slot per entry written, storing that entry's length, with 0 meaning the slot is
	 * still free. byteLengths works the same way for byteValues.
	 */
	private int[] intLengths;
	private int[] byteLengths;
	private int[] extraInts;
	/**
	 * Entry cursors that move on by one entry per call, and reads advance the same cursor as
	 * writes.
	 */
	private int intPos;
	private int bytePos;

	public RecordStoreHelper(final String storeName) {
		this.storeName = storeName;
	}

	private void closeStore() {
		try {
			this.store.closeRecordStore();
		} catch (Exception ex) {
			System.out.println("close" + ex);
		}
	}

	/**
	 * Reports true when the open store has no records or when counting fails, so writeRecord then
	 * falls back to addRecord.
	 */
	private boolean isStoreEmpty() {
		try {
			if (this.store.getNumRecords() > 0) {
				return false;
			}
		} catch (Exception ex) {
			System.out.println("empty" + ex);
			return true;
		}
		return true;
	}

	/**
	 * Opens the store only to count its records, creating it if missing, then closes it. A failure
	 * to open counts as empty.
	 */
	public final boolean openIsEmpty() {
		try {
			this.store = RecordStore.openRecordStore(this.storeName, true);
			if (this.store.getNumRecords() > 0) {
				this.closeStore();
				return false;
			}
			this.closeStore();
			return true;
		} catch (Exception ex) {
			System.out.println("empty" + ex);
			return true;
		}
	}

	/**
	 * The save always lives at record ID 1. A fresh store gives its first added record ID 1, and
	 * later saves overwrite it with setRecord.
	 */
	private void writeRecord(final byte[] array) {
		try {
			if (this.isStoreEmpty()) {
				this.store.addRecord(array, 0, array.length);
			} else {
				this.store.setRecord(1, array, 0, array.length);
			}
		} catch (Exception ex) {
			System.out.println("setRecord" + ex);
		}
	}

	private byte[] readRecord() {
		try {
			return this.store.getRecord(1);
		} catch (Exception ex) {
			System.out.println("getRecord" + ex);
			return null;
		}
	}

	public final void save() {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(
				byteArrayOutputStream);
		try {
			// Whatever was written before an exception is still stored below.
			this.writeAll(dataOutputStream);
		} catch (Exception ex4) {
			System.out.println("写数据");
		}
		try {
			this.store = RecordStore.openRecordStore(this.storeName, true);
		} catch (Exception ex) {
			System.out.println("开启数据" + ex);
		}
		this.writeRecord(byteArrayOutputStream.toByteArray());
		this.closeStore();
	}

	public final void load() {
		try {
			this.store = RecordStore.openRecordStore(this.storeName, true);
		} catch (Exception ex) {
			System.out.println("开启数据" + ex);
		}
		ByteArrayInputStream inputStream;
		DataInputStream dataInputStream;

		if (!this.isStoreEmpty()) {
			inputStream = new ByteArrayInputStream(this.readRecord());
			dataInputStream = new DataInputStream(inputStream);
			try {
				this.readAll(dataInputStream);
			} catch (Exception ex3) {
				System.out.println("读数据");
			}
		} else {
			System.out.println("此记录不存在");
		}
		this.closeStore();
	}

	public final void allocate(final int intCount, final int byteCount, final int boolCount, final int intLengthCount,
			final int byteLengthCount, final int extraIntCount) {
		// A zero count keeps whatever array was there before, possibly null. writeAll and readAll
		// skip null arrays.
		if (intCount != 0) {
			this.intValues = new int[intCount];
		}
		if (byteCount != 0) {
			this.byteValues = new byte[byteCount];
		}
		if (boolCount != 0) {
			this.boolValues = new boolean[boolCount];
		}
		if (intLengthCount != 0) {
			this.intLengths = new int[intLengthCount];
		}
		if (byteLengthCount != 0) {
			this.byteLengths = new int[byteLengthCount];
		}
		if (extraIntCount != 0) {
			this.extraInts = new int[extraIntCount];
		}
	}

	/**
	 * Records the length in the first free (zero) slot. If no slot is free, the call changes
	 * nothing.
	 */
	private void markIntLength(final int length) {
		for (int i = 0; i < this.intLengths.length; ++i) {
			if (this.intLengths[i] == 0) {
				this.intLengths[i] = length;
				break;
			}
		}
	}

	private void markByteLength(final int length) {
		for (int i = 0; i < this.byteLengths.length; ++i) {
			if (this.byteLengths[i] == 0) {
				this.byteLengths[i] = length;
				break;
			}
		}
	}

	// Start of entry n: sum of the lengths of all entries before it.
	private int intOffset(final int n) {
		int end = 0;
		for (int i = 0; i < n + 1; ++i) {
			if (this.intLengths[i] != 0) {
				end += this.intLengths[i];
			}
		}
		// Adds the lengths up to and including n, then takes off n's own length. With intLengths
		// {1,1,1}, intOffset(2) = 3 - 1 = 2.
		return end - this.intLengths[n];
	}

	/**
	 * Works like intOffset for the byte table. With byteLengths {1,3,2}, entry 2 starts at 6 - 2 =
	 * 4, after a single byte and a three-byte array.
	 */
	private int byteOffset(final int n) {
		int end = 0;
		for (int i = 0; i < n + 1; ++i) {
			if (this.byteLengths[i] != 0) {
				end += this.byteLengths[i];
			}
		}
		return end - this.byteLengths[n];
	}

	public final void writeInt(final int value) {
		this.markIntLength(1);
		this.intValues[this.intOffset(this.intPos)] = value;
		++this.intPos;
	}

	public final int readInt() {
		final int value = this.intValues[this.intOffset(this.intPos)];
		++this.intPos;
		return value;
	}

	public final void writeBytes(final byte[] array) {
		// An empty array records length 0, which leaves its slot free, so the next byte write
		// takes that slot.
		this.markByteLength(array.length);
		for (int i = 0; i < array.length; ++i) {
			this.byteValues[this.byteOffset(this.bytePos) + i] = array[i];
		}
		++this.bytePos;
	}

	public final byte[] readBytes() {
		// The entry length comes straight from its slot in byteLengths, so reads must follow the
		// write order of single bytes and arrays.
		final byte[] array = new byte[this.byteLengths[this.bytePos]];
		for (int i = 0; i < this.byteLengths[this.bytePos]; ++i) {
			array[i] = this.byteValues[this.byteOffset(this.bytePos) + i];
		}
		++this.bytePos;
		return array;
	}

	public final void writeByte(final byte value) {
		this.markByteLength(1);
		this.byteValues[this.byteOffset(this.bytePos)] = value;
		++this.bytePos;
	}

	public final byte readByte() {
		final byte value = this.byteValues[this.byteOffset(this.bytePos)];
		++this.bytePos;
		return value;
	}

	/**
	 * Writes ints, bytes, booleans, int lengths, byte lengths, then extra ints. readAll must
	 * mirror this order exactly, since the record carries no counts or tags.
	 */
	private void writeAll(final DataOutputStream dataOutputStream) throws IOException {
		if (this.intValues != null) {
			for (int i = 0; i < this.intValues.length; ++i) {
				dataOutputStream.writeInt(this.intValues[i]);
			}
		}
		if (this.byteValues != null) {
			for (int j = 0; j < this.byteValues.length; ++j) {
				dataOutputStream.writeByte(this.byteValues[j]);
			}
		}
		if (this.boolValues != null) {
			for (int k = 0; k < this.boolValues.length; ++k) {
				dataOutputStream.writeBoolean(this.boolValues[k]);
			}
		}
		if (this.intLengths != null) {
			for (int l = 0; l < this.intLengths.length; ++l) {
				dataOutputStream.writeInt(this.intLengths[l]);
			}
		}
		if (this.byteLengths != null) {
			for (int n = 0; n < this.byteLengths.length; ++n) {
				dataOutputStream.writeInt(this.byteLengths[n]);
			}
		}
		if (this.extraInts != null) {
			for (int n2 = 0; n2 < this.extraInts.length; ++n2) {
				dataOutputStream.writeInt(this.extraInts[n2]);
			}
		}
	}

	private void readAll(final DataInputStream dataInputStream) throws IOException {
		if (this.intValues != null) {
			for (int i = 0; i < this.intValues.length; ++i) {
				this.intValues[i] = dataInputStream.readInt();
			}
		}
		if (this.byteValues != null) {
			for (int j = 0; j < this.byteValues.length; ++j) {
				this.byteValues[j] = dataInputStream.readByte();
			}
		}
		if (this.boolValues != null) {
			for (int k = 0; k < this.boolValues.length; ++k) {
				this.boolValues[k] = dataInputStream.readBoolean();
			}
		}
		if (this.intLengths != null) {
			for (int l = 0; l < this.intLengths.length; ++l) {
				this.intLengths[l] = dataInputStream.readInt();
			}
		}
		if (this.byteLengths != null) {
			for (int n = 0; n < this.byteLengths.length; ++n) {
				this.byteLengths[n] = dataInputStream.readInt();
			}
		}
		if (this.extraInts != null) {
			for (int n2 = 0; n2 < this.extraInts.length; ++n2) {
				this.extraInts[n2] = dataInputStream.readInt();
			}
		}
	}
}
