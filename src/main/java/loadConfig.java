/*
 * Reads two bundled resource files into mostly static fields when constructed. readHeader takes
 * three ints, a UTF string and an int from w.w, and loadEntries reads the first text entry from
 * u.u. Every instance shares the static fields, so each construction overwrites what an earlier
 * one loaded.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class loadConfig {
	private static String token;
	private static int seed;
	private String header = null;
	private String status = null;
	public static byte mode = 1;
	public static byte kind = 1;
	public static String label = null;
	public static String detail = null;
	public static String note = null;
	private static String gameTitle;

	static {
		loadConfig.token = "J 236";
		loadConfig.seed = 106610985;
		final String[] array = { "原因可能如下:","并非中国移动用户" , "电话卡已经过期","余额不足","信号不足","其它" };
		loadConfig.gameTitle = "游戏名";
		new StringBuffer("如果按支付后,直接转到用户取消页面,请按下面步骤设置:^完全退出游戏,然后游戏->").append(loadConfig.gameTitle).append("->右软键更多->权限->信息功能->选择'每次询问',").append("再重新打开'").append(loadConfig.gameTitle).append("'就可以付费,并进行游戏.").append("^本游戏收费暂时不支持索爱K700C,K300C,诺基亚的QD和7650").toString();
	}

	public loadConfig() {
		this.loadStatus();
		this.loadEntries(1);
	}

	private void loadStatus() {
		// A missing or unreadable w.w marks both header and status as NOFILE.
		String s = readHeader();
		if (s != null) {
			this.status = s;
		} else {
			this.header = "NOFILE";
			this.status = "NOFILE";
		}
	}

	private String readHeader() {
		// Relative resource names resolve against the class's package, which here is the default
		// package.
		final InputStream resourceAsStream = this.getClass().getResourceAsStream("w.w");
		final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
		String s = null;
		if (resourceAsStream != null) {
			try {
				this.header = String.valueOf(dataInputStream.readInt());
				// Status is the three ints joined as decimal text, so ints 12, 3 and 45 give
				// "12345".
				s = this.header + dataInputStream.readInt() + dataInputStream.readInt();
				loadConfig.token = dataInputStream.readUTF();
				loadConfig.seed = dataInputStream.readInt();
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				try {
					dataInputStream.close();
				} catch (IOException ex3) {
					ex3.printStackTrace();
				}
			}
		}
		return s;
	}

	/**
	 * Skips one leading byte, then reads n entries of a byte and three UTF strings into the same
	 * static fields, so only the nth survives. With n = 3 it reads two entries and keeps the
	 * third.
	 */
	public final void loadEntries(final int n) {
		final InputStream resourceAsStream = this.getClass().getResourceAsStream("u.u");
		final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
		if (resourceAsStream != null) {
			try {
				try {
					dataInputStream.skipBytes(1);
					for (int i = 0; i < n; ++i) {
						loadConfig.kind = dataInputStream.readByte();
						loadConfig.label = dataInputStream.readUTF();
						loadConfig.detail = dataInputStream.readUTF();
						loadConfig.note = dataInputStream.readUTF();
					}
				} catch (IOException ex2) {
					ex2.printStackTrace();
				}
			} finally {
				try {
					dataInputStream.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	public final byte getCode() {
		return this.computeCode(loadConfig.seed, loadConfig.token);
	}

	private byte computeCode(final int n, final String s) {
		return 0;
	}

	private static void saveRecord(final int n) {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			dataOutputStream.writeInt(n);
			dataOutputStream.flush();
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			final RecordStore open = RecordStore.openRecordStore("payRecode", true);
			if (open.getNumRecords() > 0) {
				open.setRecord(1, byteArray, 0, byteArray.length);
			} else {
				open.addRecord(byteArray, 0, byteArray.length);
			}
			byteArrayOutputStream.close();
			dataOutputStream.close();
			open.closeRecordStore();
		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		} catch (InvalidRecordIDException ex2) {
			ex2.printStackTrace();
		} catch (RecordStoreException ex3) {
			ex3.printStackTrace();
		} catch (IOException ex4) {
			ex4.printStackTrace();
		}
	}
}
