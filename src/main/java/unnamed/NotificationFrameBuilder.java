/*
 * Builds the byte frames the app sends to the device, each laid out as a checksum byte, a frame
 * uid, a length byte and a frame id, followed by any payload. Every builder fills its bytes first,
 * then stores the XOR checksum of bytes 1 onward in byte 0, then advances the uid kept under
 * FRAME_UID in the default shared preferences, so successive frames carry uids that cycle from 1
 * to 126. buildNotificationFrame and shouldNotify match a notification's source string against
 * suffixes and per-source preference toggles, and the former also encodes the text. A Context must
 * be supplied through the constructor before any method that reads preferences is called.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * Frame builder for all frames sent from the app to the device
 */
public class NotificationFrameBuilder {
	/**
	 * Preference handles are fetched again on every call rather than cached at construction;
	 * defaultPrefs holds the frame uid and appPrefs the per-source notification toggles.
	 */
	SharedPreferences defaultPrefs;
	SharedPreferences appPrefs;

	private static final char mFirmwareFrameId = 0x64;
	private static final char mDataFrameId = 0x65;
	private static final char mStatusFrameId = 0x66;
	private static final char mControlFrameId = 0x69;
	private static final char mQueryFrameId = 0x68;

	private String className = getClass().getSimpleName();

	/**
	 * Leaves context null, so on an instance made this way each frame builder and both
	 * notification methods throw NullPointerException when they read preferences.
	 */
	public NotificationFrameBuilder() {

	}

	/**
	 * Scratch text for the notification being encoded; accumString is reset to empty at the start
	 * of buildNotificationFrame, and encodeFrame appends to it when it truncates.
	 */
	String pendingText;
	String accumString;

	byte[] finalDataFrame = new byte[5];
	Context context;

	public NotificationFrameBuilder(Context mContext) {
		this.context = mContext;
	}

	/**
	 * Builds the notification frame for the given source, or returns null if
	 * the notification is not forwarded
	 * */
	public byte[] buildNotificationFrame(String title, String frameContent,
			long timeStamp) throws UnsupportedEncodingException {
		// Read fresh on each call from the file named after the package with a _preferences
		// suffix, so a toggle changed since the last call takes effect.
		appPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		// Cleared here because encodeFrame appends to it for long texts; without this, a truncated
		// text would follow the previous notification's text.
		accumString = "";
		DebugLog.d("frameContent", " frameContent is : " + frameContent);

		// Call events are considered only while the new-call toggle is on, and each also needs its
		// own toggle; a call title that fails here falls through the chain, is caught by the
		// exclusion list below and yields null.
		if (appPrefs.getBoolean("new_call_notification_key", false)) {
			if (title.equalsIgnoreCase("PICK_UP")
					&& appPrefs.getBoolean("call_pickup_notification_key", false)) {
				return encodeFrame(frameContent, timeStamp, 7);
			} else if (title.equalsIgnoreCase("HANG_UP")
					&& appPrefs.getBoolean("call_hangup_notification_key", false)) {
				return encodeFrame(frameContent, timeStamp, 8);
			} else if (title.equalsIgnoreCase("NEW_CALL")
					&& appPrefs.getBoolean("new_call_notification_key", false)) {
				return encodeFrame(frameContent, timeStamp, 6);
			}
		}
		// Branches are tried top to bottom and the first suffix whose toggle is on wins; a source
		// whose toggle is off continues down and reaches the catch-all only if it is absent from
		// the exclusion list.
		if (title.endsWith("mms")
				&& appPrefs.getBoolean("message_notification_key", false)) {
			pendingText = frameContent;
			// Strips the phrase together with the whitespace around it, e.g. "Message from X: hi"
			// becomes "X: hi".
			pendingText = pendingText.replaceAll(
					"\\s*\\bMessage from\\b\\s*", "");
			return encodeFrame(pendingText, timeStamp, 1);
		} else if ((title.endsWith("phone") || title
				.equals("com.android.server.telecom"))
				&& appPrefs.getBoolean("missed_call_notification_key", false)) {
			pendingText = frameContent;
			// Same stripping for missed calls, e.g. "Missed call from X" becomes "X".
			pendingText = pendingText.replaceAll(
					"\\s*\\bMissed call from\\b\\s*", "");
			return encodeFrame(pendingText, timeStamp, 2);
		} else if (title.endsWith("whatsapp")
				&& appPrefs.getBoolean("whatsapp_notification_key", false)) {
			Log.d("notificaiton is of", "whatsapp");
			pendingText = frameContent;
			pendingText = pendingText.replaceAll(
					"\\s*\\bMessage from\\b\\s*", "");
			return encodeFrame(pendingText, timeStamp, 0);
		} else if (title.endsWith("katana")
				&& appPrefs.getBoolean("facebook_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 5);
		} else if (title.endsWith("orca")
				&& appPrefs.getBoolean("facebook_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 5);
		} else if ((title.endsWith("gm") || title
				.equals("com.google.android.apps.inbox"))
				&& appPrefs.getBoolean("email_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 3);
		} else if (title.endsWith("twitter.android")
				&& appPrefs.getBoolean("twitter_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 9);
		} else if (title.endsWith("vkontakte.android")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			// Each remaining named source is gated by the shared others toggle rather than by a
			// toggle of its own.
			return encodeFrame(frameContent, timeStamp, 10);
		} else if (title.endsWith("line.android")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 11);
		} else if (title.endsWith("skype.raider")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 12);
		} else if (title.endsWith("viber.voip")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 13);
		} else if (title.endsWith("instagram.android")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 14);
		} else if (title.endsWith("snapchat.android")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 15);
		} else if (title.endsWith("tencent.mm")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 16);
		} else if (title.endsWith("since2006.apps.pandora")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 17);
		} else if (title.endsWith("tencent.mobileqqi")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 18);
		} else if (title.endsWith("kakao.story")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 20);
		} else if (title.endsWith("jp.co.yahoo.android.yjtop")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 21);
		} else if (title.endsWith("sina.weibo")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 22);
		} else if (title.endsWith("nhn.android.band")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 23);
		} else if (title.endsWith("soundcloud.android")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 24);
		}  else if (title.endsWith("shazam.android")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 25);
		} else if (title.endsWith("changba")
				&& appPrefs.getBoolean("others_notification_key", false)) {
			return encodeFrame(frameContent, timeStamp, 26);
		}   else if (title.equals(context.getPackageName())) {
			// The app's own notifications are forwarded with no toggle at all, once no earlier
			// suffix has matched.
			return encodeFrame(frameContent, timeStamp, 27);
		} else {
			boolean other = true;
			// Sources with a dedicated toggle, and the call event titles, are marked so the
			// catch-all never forwards them; switching their own toggle off therefore suppresses
			// them even while the others toggle is on.
			if (title.equalsIgnoreCase("PICK_UP")
					|| title.equalsIgnoreCase("HANG_UP")
					|| title.equalsIgnoreCase("NEW_CALL")
					|| title.endsWith("mms") || title.endsWith("phone")
					|| title.endsWith("whatsapp") || title.endsWith("katana")
					|| title.endsWith("orca") || title.endsWith("gm")
					|| title.equals("com.google.android.apps.inbox")
					|| title.endsWith("twitter.android")) {
				other = true;
			} else {
				other = false;
			}
			if (appPrefs.getBoolean("others_notification_key", false) && !other) {
				// These suffixes are never forwarded, even with the others toggle on.
				if ((title.endsWith("android.pop"))
						|| (title.endsWith("downloads"))
						|| (title.endsWith("dialer"))) {

				} else {
					return encodeFrame(frameContent, timeStamp, 4);
				}
			}
		}
		// Reached when no branch forwarded the notification, including every case where the needed
		// toggle is off, since all toggles default to false.
		return null;

	}

	/**
	 * Builds a text frame: header {checksum, uid, length, 2} followed by the UTF-8 bytes of the
	 * text; the length byte is the total size cast to a byte, e.g. 10 text bytes give 4 + 10 = 14,
	 * and totals above 127 appear as negative byte values.
	 */
	private byte[] encodeFrame(String actualData, long timeStamp, int arrayVal)
			throws UnsupportedEncodingException {
		byte[] data;

		// Texts longer than 100 characters are cut down
		if (actualData.length() > 100) {
			// Keeps the first 99 characters because the end index of subSequence is exclusive,
			// e.g. a 150-character text sends 99 characters.
			accumString = accumString + actualData.subSequence(0, 99);
			Log.d("size longer that 100::" + accumString.length(), accumString);
		} else {
			accumString = actualData;
		}
		// UTF-8 can use several bytes per character, so data.length can exceed the character count
		// kept above.
		data = accumString.getBytes("UTF-8");

		// Build the frame with header and frame data
		byte[] firstHeader = { 0, (byte) getFrameUid(), 0, 2 };
		byte[] finalDataFrame = new byte[firstHeader.length + data.length];

		System.arraycopy(firstHeader, 0, finalDataFrame, 0, firstHeader.length);
		System.arraycopy(data, 0, finalDataFrame, firstHeader.length,
				data.length);
		// Set only once the payload size is known, and before the checksum so that the checksum
		// covers it.
		finalDataFrame[2] = (byte) (finalDataFrame.length);
		finalDataFrame[0] = computeChecksum(finalDataFrame);
		// getFrameUid still returns the uid written into byte 1, because nothing stores a uid
		// between the two reads.
		advanceFrameUid(getFrameUid());
		DebugLog.d("finalDataFrame", " : " + finalDataFrame.toString());
		return finalDataFrame;

	}

	/**
	 * Returns true if a notification from the given source is forwarded, else
	 * false
	 * 
	 * */
	public boolean shouldNotify(String title) {

		appPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		// Unlike buildNotificationFrame, any call event title passes here once the new-call toggle
		// is on, without the per-event toggles.
		if (appPrefs.getBoolean("new_call_notification_key", false)
				&& (title.equalsIgnoreCase("PICK_UP") || title
						.equalsIgnoreCase("HANG_UP")
						|| title.equalsIgnoreCase("NEW_CALL"))) {
			return true;

		} else if (title.endsWith("mms")
				&& appPrefs.getBoolean("message_notification_key", false)) {

			return true;

		} else if ((title.endsWith("phone") || title
				.equals("com.android.server.telecom"))
				&& appPrefs.getBoolean("missed_call_notification_key", false)) {
			return true;
		} else if (title.endsWith("whatsapp")
				&& appPrefs.getBoolean("whatsapp_notification_key", false)) {

			return true;

		} else if (title.endsWith("katana")
				&& appPrefs.getBoolean("facebook_notification_key", false)) {
			return true;

		} else if (title.endsWith("orca")
				&& appPrefs.getBoolean("facebook_notification_key", false)) {
			return true;

		} else if ((title.endsWith("gm") || title
				.equals("com.google.android.apps.inbox"))
				&& appPrefs.getBoolean("email_notification_key", false)) {
			return true;

		} else if (title.endsWith("twitter.android")
				&& appPrefs.getBoolean("twitter_notification_key", false)) {
			return true;
		} else if (title.equals(context.getPackageName())) {
			return true;
		} else {
			// Named sources that buildNotificationFrame gates by the others toggle have no branch
			// here; they reach this catch-all, which gives the same answer under the same toggle,
			// and the exclusion list matches the one there.
			boolean other = true;
			if (title.equalsIgnoreCase("PICK_UP")
					|| title.equalsIgnoreCase("HANG_UP")
					|| title.equalsIgnoreCase("NEW_CALL")
					|| title.endsWith("mms") || title.endsWith("phone")
					|| title.endsWith("whatsapp") || title.endsWith("katana")
					|| title.endsWith("orca") || title.endsWith("gm")
					|| title.equals("com.google.android.apps.inbox")
					|| title.endsWith("twitter.android")) {
				other = true;
			} else {
				other = false;
			}

			if (appPrefs.getBoolean("others_notification_key", false) && !other) {

				if ((title.endsWith("android.pop"))
						|| (title.endsWith("downloads"))
						|| (title.endsWith("dialer"))) {

				} else {
					return true;

				}
			}
		}
		return false;

	}

	/**
	 * Builds the Generic info frames which is sent to LE device
	 * 
	 * @param frameEvent
	 *            source of the event, used to derive the application type
	 * @return the info frame
	 * 
	 * */
	public byte[] buildInfoFrame(byte[] frameBuffer, String frameEvent,
			int alarmUID, int messageType) {
		// Seven bytes: checksum, uid, length 7, id 0x01, the source code from getAppType, then
		// alarmUID and messageType, each keeping only its low 8 bits, e.g. 300 becomes 44.
		byte[] infoFrame = { 0x00, (byte) getFrameUid(), 0x07, 0x01,
				(byte) getAppType(frameEvent), (byte) alarmUID,
				(byte) messageType };

		// Checksum before advancing the uid, as in every builder here.
		infoFrame[0] = computeChecksum(infoFrame);
		advanceFrameUid(getFrameUid());
		int i = 0;
		while (i < infoFrame.length) {

			DebugLog.info("notification", "info Frame: i:" + infoFrame[i]);
			i++;
		}
		return infoFrame;
	}

	/**
	 * Returns the applciation type attached to this event
	 * 
	 * @return application type
	 * */
	public int getAppType(String frameEvent) {

		// The initial 5 is always overwritten, since every branch below assigns; checks run in
		// order, the first match wins, and any unmatched event gets 4.
		int appType = 5;
		// Gives each suffix the same code that buildNotificationFrame's dispatch uses, without its
		// preference checks; the own-package code 27 is never returned here.
		if (frameEvent.endsWith("mms")) {
			appType = 1;

		} else if (frameEvent.endsWith("phone")) {
			appType = 2;

		} else if (frameEvent.endsWith("whatsapp")) {
			appType = 0;
		} else if (frameEvent.endsWith("katana")) {
			appType = 5;

		} else if (frameEvent.endsWith("orca")) {
			appType = 5;
		} else if (frameEvent.endsWith("gm")
				|| frameEvent.equals("com.google.android.apps.inbox")) {
			appType = 3;
		} else if (frameEvent.endsWith("twitter.android")) {
			appType = 9;
		} else if (frameEvent.equalsIgnoreCase("PICK_UP")) {
			appType = 7;
		} else if (frameEvent.equalsIgnoreCase("HANG_UP")) {
			appType = 8;
		}  else if (frameEvent.equalsIgnoreCase("NEW_CALL")) {
			appType = 6;
		} else if (frameEvent.endsWith("vkontakte.android")) {
			appType = 10;
		} else if (frameEvent.endsWith("line.android")) {
			appType = 11;
		} else if (frameEvent.endsWith("skype.raider")) {
			appType = 12;
		} else if (frameEvent.endsWith("viber.voip")) {
			appType = 13;
		} else if (frameEvent.endsWith("instagram.android")) {
			appType = 14;
		} else if (frameEvent.endsWith("snapchat.android")) {
			appType = 15;
		} else if (frameEvent.endsWith("tencent.mm")) {
			appType = 16;
		} else if (frameEvent.endsWith("since2006.apps.pandora")) {
			appType = 17;
		} else if (frameEvent.endsWith("tencent.mobileqqi")) {
			appType = 18;
		}  else if (frameEvent.endsWith("kakao.story")) {
			appType = 20;
		} else if (frameEvent.endsWith("jp.co.yahoo.android.yjtop")) {
			appType = 21;
		} else if (frameEvent.endsWith("sina.weibo")) {
			appType = 22;
		} else if (frameEvent.endsWith("nhn.android.band")) {
			appType = 23;
		}
		else if (frameEvent.endsWith("soundcloud.android")) {
			appType = 24;
		}
		else if (frameEvent.endsWith("shazam.android")) {
			appType = 25;
		}
		else if (frameEvent.endsWith("changba")) {
			appType = 26;
		}
		 else {
			appType = 4;
		}
		return appType;

	}

	/**
	 * Builds the firmware frames which is sent to LE device
	 * 
	 * @param fileSize
	 *            Size of file
	 * @return byte array with message built
	 * */
	public byte[] buildFirmwareFrame(int fileSize, int appMajorVersion,
			int appMinorVersion, int packetSize, int file_crc,
			int bootloaderSize, int fsfwSize, int firmwareSize, int bootloader_crc,
			int fsfw_crc, int firmware_crc) {

		Log.i("firmware file", "Firmware size:" + fileSize);

		Log.i("firmware file", "Firmware packate size is:" + packetSize);

		// Rounds up so that a partial last packet counts, e.g. 1000 bytes in 128-byte packets give
		// ceil(7.8125) = 8; a packetSize of 0 makes the quotient infinite for a positive fileSize,
		// and the int cast yields Integer.MAX_VALUE (or 0 when fileSize is also 0).
		int noOfPackets = (int) Math.ceil(fileSize / (double) packetSize);
		Log.i("firmware file", "Firmware noOfPackets:" + noOfPackets);
		Log.i("firmware file", "Firmware crc:" + file_crc);
		// Preference File to store device address
		SharedPreferences devicePrefs = context
				.getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);
		Log.d("noOfPackets", "noOfPackets : " + noOfPackets
				+ "Version : " + appMajorVersion + "." + appMinorVersion);
		// Fixed 53-byte layout in which multi-byte fields are written least significant byte
		// first, e.g. a packetSize of 256 is stored as 00 01 00 00 in bytes 4 to 7.
		byte firmwareFile[] = new byte[53];
		firmwareFile[0] = (byte) 0x00; // checksum default to 00
		firmwareFile[1] = (byte) getFrameUid();

		firmwareFile[2] = (byte) 0x35; // frame length (53)

		firmwareFile[3] = (byte) mFirmwareFrameId; // frame ID

		// number of bytes per packet in firmware transfer
		firmwareFile[4] = (byte) (packetSize & 0xFF);
		firmwareFile[5] = (byte) ((packetSize >> 8) & 0xFF);
		firmwareFile[6] = (byte) ((packetSize >> 16) & 0xFF);
		firmwareFile[7] = (byte) ((packetSize >> 24) & 0xFF);

		// number of packets in firmware update
		firmwareFile[8] = (byte) (noOfPackets & 0xFF);
		firmwareFile[9] = (byte) ((noOfPackets >> 8) & 0xFF);
		firmwareFile[10] = (byte) ((noOfPackets >> 16) & 0xFF);
		firmwareFile[11] = (byte) ((noOfPackets >> 24) & 0xFF);

		int suc=7;
		// Flags come from the device preference file, and each is false when unset.
		boolean sendBootloader = devicePrefs.getBoolean("is_send_bootloader", false);
		boolean sendFsfw = devicePrefs.getBoolean("is_send_fsfw", false);
		boolean sendFirmware = devicePrefs.getBoolean("is_send_firmware", false);

		Log.i("firmware file", "Firmware result:"+suc);
		// e.g. only fsfw and firmware set gives 0x02 | 0x04 = 0x06.
		firmwareFile[12] = (byte) (((sendBootloader)?0x01:0x00)|((sendFsfw)?0x02:0x00)|((sendFirmware)?0x04:0x00));  // 1 bootloader, 2 fsfw, 4 firmware
		Log.i("firmware file", "Firmware Bitwise OR bootloader:"+sendBootloader+",fsfw:"+sendFsfw+",firmware:"+sendFirmware);

		// A stored app_version of 1, or none at all since 1 is the default, forces all three flags
		// on.
		if(devicePrefs.getInt("app_version",1)==1){
			firmwareFile[12] = (byte) 0x07;
		}

		Log.i("firmware file", "Firmware Bitwise OR:"+firmwareFile[12]);

		// number of bytes in entire firmware file
		firmwareFile[13] = (byte) (fileSize & 0xFF);
		firmwareFile[14] = (byte) ((fileSize >> 8) & 0xFF);
		firmwareFile[15] = (byte) ((fileSize >> 16) & 0xFF);
		firmwareFile[16] = (byte) ((fileSize >> 24) & 0xFF);

		firmwareFile[17] = (byte) (file_crc & 0xFF); // CRC of firmware file
		firmwareFile[18] = (byte) ((file_crc >> 8) & 0xFF); // CRC of firmware
		firmwareFile[19] = (byte) ((file_crc >> 16) & 0xFF); // CRC of firmware
		firmwareFile[20] = (byte) ((file_crc >> 24) & 0xFF); // CRC of firmware
		// f/w. file
		FirmwareFile fVersions = new FirmwareFile();
		// Integer.parseInt throws NumberFormatException if a field value is not a decimal integer,
		// which aborts the frame before the uid advances.
		int applicationMajVersion = Integer.parseInt(fVersions
				.getFieldValue(1)); 

		int applicationMinVersion = Integer.parseInt(fVersions
				.getFieldValue(2));

		firmwareFile[21] = (byte) (applicationMajVersion); // application
		// firmware
		// major
		// version
		firmwareFile[22] = (byte) (applicationMinVersion); // application
		// firmware
		// minor
		// version

		// bootloader size
		firmwareFile[23] = (byte) (bootloaderSize & 0xFF);
		firmwareFile[24] = (byte) ((bootloaderSize >> 8) & 0xFF);
		firmwareFile[25] = (byte) ((bootloaderSize >> 16) & 0xFF);
		firmwareFile[26] = (byte) ((bootloaderSize >> 24) & 0xFF);
		Log.i("firmware file", "Firmware bootloaserSize:"+bootloaderSize);

		// bootloader CRC
		firmwareFile[27] = (byte) (bootloader_crc & 0xFF);
		firmwareFile[28] = (byte) ((bootloader_crc >> 8) & 0xFF);
		firmwareFile[29] = (byte) ((bootloader_crc >> 16) & 0xFF);
		firmwareFile[30] = (byte) ((bootloader_crc >> 24) & 0xFF);

		Log.i("firmware file", "fimrware crc is"
				+ firmwareFile[27] + " "
				+ firmwareFile[28] + " "
				+ firmwareFile[29] + " "
				+ firmwareFile[30] );
		Log.i("firmware file", "Firmware bootloaserCrc:"+bootloader_crc);

		int bootloaderMajVersion = Integer.parseInt(fVersions
				.getFieldValue(14));

		int bootloaderMinVersion = Integer.parseInt(fVersions
				.getFieldValue(15));

		firmwareFile[31] = (byte) (bootloaderMajVersion & 0xFF);
		firmwareFile[32] = (byte) (bootloaderMinVersion & 0xFF);
		// fsfw size
		firmwareFile[33] = (byte) (fsfwSize & 0xFF);
		firmwareFile[34] = (byte) ((fsfwSize >> 8) & 0xFF);
		firmwareFile[35] = (byte) ((fsfwSize >> 16) & 0xFF);
		firmwareFile[36] = (byte) ((fsfwSize >> 24) & 0xFF);

		Log.i("firmware file", "Firmware fsfwSize:"+fsfwSize);

		// fsfw CRC
		firmwareFile[37] = (byte) (fsfw_crc & 0xFF);
		firmwareFile[38] = (byte) ((fsfw_crc >> 8) & 0xFF);
		firmwareFile[39] = (byte) ((fsfw_crc >> 16) & 0xFF);
		firmwareFile[40] = (byte) ((fsfw_crc >> 24) & 0xFF);
		Log.i("firmware file", "Firmware fsfwCrc:"+fsfw_crc);

		int fsfwMajVersion = Integer.parseInt(fVersions
				.getFieldValue(24));
		int fsfwMinVersion = Integer.parseInt(fVersions
				.getFieldValue(25));
		Log.i("firmware file", "Firmware fsfwMaj:"+fsfwMajVersion);
		Log.i("firmware file", "Firmware fsfwMin:"+fsfwMinVersion);

		firmwareFile[41] = (byte) (fsfwMajVersion & 0xFF);
		firmwareFile[42] = (byte) (fsfwMinVersion & 0xFF);
		// Bytes 43 to 50 hold the firmware size and then its CRC, in the same little-endian order
		// as the other fields.
		firmwareFile[43] = (byte) (firmwareSize & 0xFF);
		firmwareFile[44] = (byte) ((firmwareSize >> 8) & 0xFF); 
		firmwareFile[45] = (byte) ((firmwareSize >> 16) & 0xFF);
		firmwareFile[46] = (byte) ((firmwareSize >> 24) & 0xFF); 
		Log.i("firmware file", "Firmware firmwareSize:"+firmwareSize);

		firmwareFile[47] = (byte) (firmware_crc & 0xFF); 
		firmwareFile[48] = (byte) ((firmware_crc >> 8) & 0xFF); 
		firmwareFile[49] = (byte) ((firmware_crc >> 16) & 0xFF);
		firmwareFile[50] = (byte) ((firmware_crc >> 24) & 0xFF);
		Log.i("firmware file", "Firmware firmwareCrc:"+firmware_crc);

		int applicationMajVersion_M = Integer
				.parseInt(fVersions
						.getFieldValue(34));
		int applicationMinVersion_M = Integer
				.parseInt(fVersions
						.getFieldValue(35));

		// Bytes 51 and 52 take a second application version pair, from fields 34 and 35.
		firmwareFile[51] = (byte) (applicationMajVersion_M & 0xFF);
		firmwareFile[52] = (byte) (applicationMinVersion_M & 0xFF);

		// The same app_version test as for byte 12 replaces every version pair (21-22, 31-32,
		// 41-42, 51-52) with 0xFF; the values parsed above must still be numeric for the build to
		// get this far.
		if(devicePrefs.getInt("app_version",1)==1){
			firmwareFile[51] = (byte) 0xFF;
			firmwareFile[52] = (byte) 0xFF;
			firmwareFile[41] = (byte) 0xFF;
			firmwareFile[42] = (byte) 0xFF;
			firmwareFile[31] = (byte) 0xFF;
			firmwareFile[32] = (byte) 0xFF;
			firmwareFile[21] = (byte) 0xFF;
			firmwareFile[22] = (byte) 0xFF;
		}

		// Computed only after every field, including the 0xFF overrides, is final.
		firmwareFile[0] = computeChecksum(firmwareFile);
		advanceFrameUid(getFrameUid());

		return firmwareFile;

	}

	/**
	 * Builds the generic data frames which is sent to LE device
	 * 
	 * @param aesBytes
	 *            payload bytes
	 * @param noOfBytes
	 *            no of bytes read in
	 * @return the data frame
	 * 
	 * */
	public byte[] buildDataFrame(byte[] aesBytes, int noOfBytes) {
		// The frame is the 4-byte header plus the first noOfBytes of aesBytes, e.g. 16 bytes give
		// 20; a noOfBytes larger than aesBytes.length, or negative, makes the allocation or
		// arraycopy throw.
		byte[] dataFrame = new byte[noOfBytes + 4];

		byte[] firstHeader = { 0x00, (byte) getFrameUid(),
				(byte) 0x00, (byte) mDataFrameId };
		Log.d("UID is:", "" + getFrameUid());
		System.arraycopy(firstHeader, 0, dataFrame, 0, firstHeader.length);
		System.arraycopy(aesBytes, 0, dataFrame, firstHeader.length, noOfBytes);
		dataFrame[0] = computeChecksum(dataFrame);
		advanceFrameUid(getFrameUid());
		return dataFrame;

	}

	/**
	 * Builds the frame for status LE device
	 * 
	 * @return the status frame
	 * 
	 * */
	public byte[] buildStatusFrame() {

		// Header-only frame of length 4; with uid 1 the checksum is 0x01 ^ 0x04 ^ 0x66 = 0x63.
		byte[] statusFrame = { 0x00, (byte) getFrameUid(),
				(byte) 0x04, (byte) mStatusFrameId };
		statusFrame[0] = computeChecksum(statusFrame);
		advanceFrameUid(getFrameUid());
		return statusFrame;
	}

	/**
	 * Builds the frame for control LE device
	 * 
	 * @return the control frame
	 * 
	 * */
	public byte[] buildControlFrame() {

		// Same header-only layout as the status frame; only the id byte differs.
		byte[] controlFrame = { 0x00, (byte) getFrameUid(),
				(byte) 0x04, (byte) mControlFrameId };
		controlFrame[0] = computeChecksum(controlFrame);
		advanceFrameUid(getFrameUid());
		return controlFrame;
	}

	/**
	 * Builds the frame for query LE device
	 * 
	 * @return the query frame
	 * 
	 * */
	public byte[] buildQueryFrame() {
		// Same header-only layout again, with the query id in byte 3.
		byte[] queryFrame = { 0x00, (byte) getFrameUid(),
				(byte) 0x04, (byte) mQueryFrameId };
		queryFrame[0] = computeChecksum(queryFrame);
		advanceFrameUid(getFrameUid());
		return queryFrame;

	}

	/**
	 * Increments the frame uid recorded in the shared preferences and wraps
	 * back to 1 after 126
	 * 
	 * */
	public void advanceFrameUid(int uid) {
		// Takes the current uid and stores the next one; 126 becomes 127, which wraps to 1, so
		// stored values stay in 1 to 126 as long as the stored value started in that range.
		uid = (uid + 1);

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = defaultPrefs.edit();
		if (uid > 126) {
			uid = 1;
		}
		editor.putInt("FRAME_UID", uid);
		// commit blocks until the write completes, so the next getFrameUid reads the new value.
		editor.commit();

	}

	/**
	 * Returns the current uid stored in the shared pref
	 * 
	 * @return unique id no
	 * */
	public int getFrameUid() {
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 1 when no uid has been stored yet.
		return defaultPrefs.getInt("FRAME_UID", 1);
	}

	/**
	 * Calculates the XOR checksum of a frame, skipping the first byte
	 * 
	 * @param arr
	 *            A byte buffer
	 * 
	 * @return the checksum byte
	 */

	public byte computeChecksum(byte[] arr) {

		// XOR of every byte except index 0, so the result does not depend on what byte 0 holds,
		// and recomputing it on a finished frame gives the same value.
		byte checksum = 0;

		DebugLog.verbose("input string is", "" + arr);

		for (int j = 1; j < arr.length; j++) {
			checksum ^= arr[j];
		}

		// (checksum + 256) % 256 maps the signed byte to 0-255 for printing, e.g. -1 becomes 255
		// and prints as 11111111.
		System.out.println("Checksum : "
				+ String.format(
						"%8s",
						Integer.toBinaryString((checksum + 256) % 256)).replace(
								' ', '0'));
		return checksum;

	}

}
