/*
 * Checks FirmwareFile, which unpacks an update archive and reads the fields of its
 * package_info.json by numeric code, and the firmware and data frames that
 * NotificationFrameBuilder builds for the watch. unpack writes the archive from UpdateServer to a
 * temp folder, unzips it into out and parses the JSON, so every test starts with a parsed package.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.UpdateServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirmwareFileTest {
	File folder;
	FirmwareFile file = new FirmwareFile();

	@Before
	public void unpack() throws Exception {
		folder = Files.createTempDirectory("firmware").toFile();
		File zip = new File(folder, "package.zip");
		Files.write(zip.toPath(), new UpdateServer().zip());
		assertTrue(file.unzip(zip, new File(folder, "out")));
		file.parseFirmwareJson(new File(folder, "out/package_info.json"));
	}

	@Test
	public void unzipsAndReadsTheFieldsByCode() {
		// Each code reads one JSON field; code 5 reads as an empty string, and code 31 names the
		// 700-byte file unpacked in out.
		assertEquals("2", file.getFieldValue(1));
		assertEquals("stand-in", file.getFieldValue(3));
		assertEquals("bootloader.bin", file.getFieldValue(11));
		assertEquals("500", file.getFieldValue(23));
		assertEquals("2", file.getFieldValue(34));
		assertEquals("", file.getFieldValue(5));
		assertEquals(700, new File(folder, "out/" + file.getFieldValue(31)).length());
	}

	@Test
	public void entryOutsideTheDestinationIsRefused() throws Exception {
		File zip = new File(folder, "evil.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("../evil.txt"));
		out.write(1);
		out.close();
		// Only the result on disk is checked: the entry's ../ path must not land beside the
		// destination folder.
		file.unzip(zip, new File(folder, "evil"));
		assertFalse(new File(folder, "evil.txt").exists());
	}

	@Test
	public void archiveDamagedMidwayIsNotUnzipped() throws Exception {
		byte[] whole = new UpdateServer().zip();
		File zip = new File(folder, "damaged.zip");
		// Keeping only the first half of a valid archive must make unzip return false.
		Files.write(zip.toPath(), Arrays.copyOf(whole, whole.length / 2));
		assertFalse(file.unzip(zip, new File(folder, "damaged")));
	}

	@Test
	public void missingSectionGivesEmptyFields() throws Exception {
		File json = new File(folder, "partial.json");
		Files.write(json.toPath(), "{\"major_version\":\"3\",\"minor_version\":\"1\",\"commit\":\"c\",\"buildstamp\":\"b\"}".getBytes("UTF-8"));
		// Parsing again replaces the earlier values: this JSON has no section for code 1, so the
		// value read in unpack is gone.
		file.parseFirmwareJson(json);
		assertEquals("", file.getFieldValue(1));
	}

	@Test
	public void firmwareFrameCarriesSizesCrcsFlagsAndVersions() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("kairosPairedDevice", 0).edit().putInt("app_version", 2)
				.putBoolean("is_send_fsfw", true).commit();
		NotificationFrameBuilder builder = new NotificationFrameBuilder(app);
		// Multi-byte values are stored low byte first: 1000 = 0x03E8 appears as E8 03 and
		// 0x11223344 as 44 33 22 11, and frame[0] is the XOR of bytes 1 to 52.
		byte[] frame = builder.buildFirmwareFrame(1000, 2, 0, 256, 0x11223344, 0, 1000, 0, 0, 0x55667788, 0);
		assertEquals(53, frame.length);
		assertEquals(0x64, frame[3]);
		assertArrayEquals(new byte[] { 0, 1, 0, 0, 4, 0, 0, 0, 2, (byte) 0xE8, 3, 0, 0, 0x44, 0x33, 0x22, 0x11, 2, 0 },
				Arrays.copyOfRange(frame, 4, 23));
		assertEquals(1000, (frame[33] & 0xFF) | (frame[34] & 0xFF) << 8);
		assertEquals((byte) 0x88, frame[37]);
		assertEquals(1, frame[41]);
		assertEquals(2, frame[51]);
		byte sum = 0;
		for (int i = 1; i < frame.length; i++)
			sum ^= frame[i];
		assertEquals(sum, frame[0]);

		// The same builder gives a different frame once app_version is 1, so the preference is
		// read on each build and not when the builder is made.
		app.getSharedPreferences("kairosPairedDevice", 0).edit().putInt("app_version", 1).commit();
		frame = builder.buildFirmwareFrame(1000, 2, 0, 256, 0, 0, 1000, 0, 0, 0, 0);
		assertEquals(7, frame[12]);
		assertEquals((byte) 0xFF, frame[21]);
		assertEquals((byte) 0xFF, frame[52]);
	}

	@Test
	public void dataFrameCarriesItsBytes() {
		// Only the first 2 of the 3 bytes are taken; the checksum 1^0x65^9^8 is 0x65, giving
		// {0x65, 1, 0, 0x65, 9, 8}.
		byte[] frame = new NotificationFrameBuilder(RuntimeEnvironment.getApplication()).buildDataFrame(new byte[] { 9, 8, 7 }, 2);
		assertArrayEquals(new byte[] { (byte) (1 ^ 0x65 ^ 9 ^ 8), 1, 0, 0x65, 9, 8 }, frame);
	}
}
