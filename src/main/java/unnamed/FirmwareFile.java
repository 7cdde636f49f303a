/*
 * Unpacks a firmware zip archive into a directory and reads its JSON manifest. The manifest has
 * top-level version, commit and buildstamp fields, plus bootloader, fsfw and firmware sections
 * that each give file, crc, size and major and minor versions. parseFirmwareJson loads the
 * manifest text into a static field shared by all instances, logs every field and then calls the
 * onJsonParsed hook. getFieldValue re-parses that stored text on each call, so it returns values
 * only after parseFirmwareJson has read a manifest; before that it returns an empty string.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FirmwareFile 
{
	private String logTag = "file";
	/**
	 * Static, so text read by one instance is seen by all of them. parseFirmwareJson clears it
	 * before each read, and it stays empty if the file cannot be read.
	 */
	private static String jsonContent = "";
	public final int typeCode = 0b1101111;

	/**
	 * Returns true when every entry was written and the destination directory exists afterwards.
	 * An exception on any entry is logged, not rethrown, ends the loop and returns false.
	 */
	public boolean unzip(File sourceZipFile, File destinationDirectory) throws IOException 
	{
		Log.d("firmware file","unzip...");
		// The file is opened before the try, so a missing source file throws FileNotFoundException
		// to the caller instead of returning false.
		ZipInputStream zipfile = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceZipFile)));
		boolean result = false;

		try 
		{
			byte[] buffer = new byte[8192];
			// getNextEntry moves the stream to the next entry, and read then returns -1 at that
			// entry's end, so each pass of the inner loop copies exactly one entry.
			for (ZipEntry ze; (ze = zipfile.getNextEntry()) != null;) 
			{
				Log.d(logTag,"unzip " + ze.getName());
				File file = new File(destinationDirectory, ze.getName());
				// Reject entries that would be written outside the destination directory
				String destinationPath = destinationDirectory.getCanonicalPath();
				String filePath = file.getCanonicalPath();
				// Example: an entry "../x" resolves to the parent of the destination and is
				// rejected. A destination "/a/out" also rejects a path resolving to "/a/outside",
				// because the separator is part of the prefix. The IOException is caught below and
				// turns into false.
				if (!filePath.equals(destinationPath) && !filePath.startsWith(destinationPath + File.separator))
					throw new IOException("Zip entry outside destination: " + ze.getName());
				// For a file entry like a/b.bin, the parent a is created under the destination. A
				// directory entry creates itself and skips the copy.
				File dir = ze.isDirectory() ? file : file.getParentFile();
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
				if (ze.isDirectory())
					continue;
				FileOutputStream fos = new FileOutputStream(file);
				try 
				{
					for (int count; (count = zipfile.read(buffer)) != -1;)
						fos.write(buffer, 0, count);
				} 
				finally 
				{
					// Closing in finally releases the output file even when a read or write fails
					// partway through an entry.
					fos.close();
				}
			}
		} catch (Exception e) 
		{
			Log.e("firmware file","Exception in unzip:"+e);
			return false;
		}finally 
		{	
			// This also runs on the failure path, and an IOException from close propagates out of
			// the method.
			zipfile.close();
		}
		
		// Every entry was written; this checks that the directory exists.
		if ((destinationDirectory.isDirectory())) 
		{
			Log.w("firmware file","directory:"+destinationDirectory+", exits, unzip successfull");
			result=true;
		}else
		{
			Log.w("firmware file","directory:"+destinationDirectory+", not exits, unzip problem occur");
		}
		return result;
	}
	
	/**
	 * Empty hook, run only after parseFirmwareJson has read every required field; a subclass can
	 * override it to act on the parsed manifest.
	 */
	public void onJsonParsed() 
	{

	}
	
	public void parseFirmwareJson(File sourceJsonFile) 
	{
		Log.d("firmware file","fetchJsonFile start..");
		byte[] b = new byte[1024];
		jsonContent = "";
		try 
		{
			FileInputStream streamin = new FileInputStream(sourceJsonFile);
			// The bytes read are collected first and decoded once, so a character split across
			// two reads stays whole.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int count; (count = streamin.read(b)) != -1;)
				bytes.write(b, 0, count);
			streamin.close();
			jsonContent = bytes.toString("UTF-8");
			// This throws JSONException unless the text is a JSON object, so the cast on the next
			// line sees an object.
			new JSONObject(jsonContent);
			JSONObject jsonResponse = (JSONObject) new JSONTokener(jsonContent).nextValue();
			
			// getString and getJSONObject throw JSONException for any missing key, so onJsonParsed
			// runs only when all four top-level fields and all three sections with their five
			// fields exist. The values read here are only logged.
			String jsonMajor = jsonResponse
					.getString("major_version");
			
			String jsonMinor = jsonResponse
					.getString("minor_version");
			String jsonCommit = jsonResponse.getString("commit");
			String jsonBuildstamp = jsonResponse.getString("buildstamp");

			Log.d("firmware file","fetchJsonFile major:" + jsonMajor);
			Log.d("firmware file","fetchJsonFile minor:" + jsonMinor);
			Log.d("firmware file","fetchJsonFile commit:" + jsonCommit);
			Log.d("firmware file","fetchJsonFile buildstamp:" + jsonBuildstamp);

			JSONObject bootloader = jsonResponse.getJSONObject("bootloader");
			String fileBootloader = bootloader.getString("file");
			String crcBootloader = bootloader.getString("crc");
			String sizeBootloader = bootloader.getString("size");
			String majorBootloader = bootloader.getString("major_version");
			String minorBootloader = bootloader.getString("minor_version");

			Log.i("firmware file","BOOTLOADER");
			Log.d("firmware file","fetchJsonFile fileBootloader:" + fileBootloader);
			Log.d("firmware file","fetchJsonFile crcBootloader:" + crcBootloader);
			Log.d("firmware file","fetchJsonFile sizeBootloader:" + sizeBootloader);
			Log.d("firmware file","fetchJsonFile majorBootloader:" + majorBootloader);
			Log.d("firmware file","fetchJsonFile minorBootloader:" + minorBootloader);

			JSONObject fsfw = jsonResponse.getJSONObject("fsfw");
			String fileFsfw = fsfw.getString("file");
			String crcFsfw = fsfw.getString("crc");
			String sizeFsfw = fsfw.getString("size");
			String majorFsfw = fsfw
					.getString("major_version");
			String minorFsfw = fsfw
					.getString("minor_version");

			Log.i("firmware file","FSFW");
			Log.d("firmware file","fetchJsonFile fileFsfw:" + fileFsfw);
			Log.d("firmware file","fetchJsonFile crcFsfw:" + crcFsfw);
			Log.d("firmware file","fetchJsonFile sizeFsfw:" + sizeFsfw);
			Log.d("firmware file","fetchJsonFile majorFsfw:" + majorFsfw);
			Log.d("firmware file","fetchJsonFile minorFsfw:" + minorFsfw);

			JSONObject firmware = jsonResponse.getJSONObject("firmware");
			String fileFirmware = firmware.getString("file");
			String crcFirmware = firmware.getString("crc");
			String sizeFirmware = firmware.getString("size");
			String majorFirmware = firmware.getString("major_version");
			String minorFirmware = firmware.getString("minor_version");

			Log.i("firmware file","FIRMWARE");
			Log.d("firmware file","fetchJsonFile fileFirmware:" + fileFirmware);
			Log.d("firmware file","fetchJsonFile crcFirmware:" + crcFirmware);
			Log.d("firmware file","fetchJsonFile sizeFirmware:" + sizeFirmware);
			Log.d("firmware file","fetchJsonFile majorFirmware:" + majorFirmware);
			Log.d("firmware file","fetchJsonFile minorFirmware:" + minorFirmware);

			onJsonParsed();
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			Log.e("firmware file","fetchJsonFile Exception:"+e);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			Log.e("firmware file","fetchJsonFile Exception:"+e);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			Log.e("firmware file","fetchJsonFile Exception:"+e);
		}
	}
	
	/**
	 * Codes 1 to 4 pick major_version, minor_version, commit and buildstamp from the top level.
	 * For two-digit codes, the tens digit picks the section (1 bootloader, 2 fsfw, 3 firmware) and
	 * the units digit the field (1 file, 2 crc, 3 size, 4 major_version, 5 minor_version). So 32
	 * returns the firmware crc.
	 */
	public String getFieldValue(int fieldCode) 
	{
		Log.w("firmware file","getField :" + fieldCode);
		JSONObject jsonResponse;
		String returnValue = "";
		try 
		{
			new JSONObject(jsonContent);
			jsonResponse = (JSONObject) new JSONTokener(jsonContent)
					.nextValue();

			// All three sections are fetched before the switch, so a manifest lacking any of them
			// yields an empty string even for codes 1 to 4.
			JSONObject bootloader = jsonResponse.getJSONObject("bootloader");
			JSONObject fsfw = jsonResponse.getJSONObject("fsfw");
			JSONObject firmware = jsonResponse.getJSONObject("firmware");

			switch (fieldCode) 
			{
			case 1:
				
				returnValue = jsonResponse.getString("major_version");
				break;
			case 2:
				returnValue = jsonResponse.getString("minor_version");
				break;
			case 3:
				returnValue = jsonResponse.getString("commit");
				break;
			case 4:
				returnValue = jsonResponse.getString("buildstamp");
				break;
			case 11:
				returnValue = bootloader.getString("file");
				break;
			case 12:
				returnValue = bootloader.getString("crc");
				break;
			case 13:
				returnValue = bootloader.getString("size");
				break;
			case 14:
				returnValue = bootloader.getString("major_version");
				break;
			case 15:
				returnValue = bootloader.getString("minor_version");
				break;
			case 21:
				returnValue = fsfw.getString("file");
				break;
			case 22:
				returnValue = fsfw.getString("crc");
				break;
			case 23:
				returnValue = fsfw.getString("size");
				break;
			case 24:
				returnValue = fsfw.getString("major_version");
				break;
			case 25:
				returnValue = fsfw.getString("minor_version");
				break;
			case 31:
				returnValue = firmware.getString("file");
				break;
			case 32:
				returnValue = firmware.getString("crc");
				break;
			case 33:
				returnValue = firmware.getString("size");
				break;
			case 34:
				returnValue = firmware.getString("major_version");
				break;
			case 35:
				returnValue = firmware.getString("minor_version");
				break;
			// Any code outside the listed ones returns an empty string, just as a failure does.
			default:
				returnValue = "";
			}
			Log.w("firmware file","getField returnValue:" + returnValue);

		} catch (JSONException e) 
		{
			// A JSON failure leaves returnValue empty, which includes parsing the empty text held
			// when no manifest has been read.
			e.printStackTrace();
			Log.e("file","fetchJsonFile Exception:"+e);
		}
		Log.d("file","getField from Json :" + returnValue);
		return returnValue;
	}
}
