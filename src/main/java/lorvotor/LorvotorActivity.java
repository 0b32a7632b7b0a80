/*
 * Links a Qt application's native code to Android features: Bluetooth LE scanning, camera capture,
 * gallery picking, image sharing, email with image attachments, screen brightness and the
 * keep-screen-on flag. The static entry points act through mInstance and report back through the
 * native methods bluetoothDeviceFound, bluetoothSearchEnded and nativeCameraCallback. A scan runs
 * from start until a timer or a direct stop ends it, with mLocker guarding mIsSearching and the
 * list of addresses already seen. When a location or camera permission is missing, the request is
 * sent first, and onRequestPermissionsResult repeats the action once it is granted; a write grant
 * repeats nothing.
 */
package lorvotor;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.qt5.android.bindings.QtActivity;

public class LorvotorActivity extends QtActivity {

	/**
	 * Fetched on the first start and kept afterwards; while it is still null, stop skips the timer
	 * and scan cleanup.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True from a successful start until stop or a failure path clears it; it is read and written
	 * only while mLocker is held.
	 */
	private boolean mIsSearching = false;
	private Object mLocker = new Object();
	/**
	 * Addresses seen in the current scan, so that each device reaches bluetoothDeviceFound only
	 * once; cleared when a scan restarts on an existing adapter.
	 */
	private ArrayList<String> mDeviceList;
	/**
	 * One-shot timer whose task calls stop once the requested timeout has passed; it is replaced
	 * on every start.
	 */
	private Timer mTimeoutTimer;
	/**
	 * Timeout in milliseconds, 10000 being ten seconds, used when scanning restarts after the
	 * location permission is granted.
	 */
	private static final long SCAN_PERIOD = 10000;

	/**
	 * Set by the constructor; every static entry point dereferences it, so calling one before the
	 * activity exists throws a NullPointerException.
	 */
	private static LorvotorActivity mInstance = null;

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 1;
	static final int REQUEST_PHOTO = 100;
	/**
	 * Absolute path of the temporary file handed to the camera app, read back in onActivityResult.
	 */
	static String mCurrentPhotoPath;
	/**
	 * Subfolder under the public Pictures directory, set by setFolder, where shareImage and
	 * sendEmail write their images.
	 */
	static String folder = "";
	/**
	 * Request codes for the runtime permission prompts, matched in onRequestPermissionsResult.
	 */
	private final int PERMISSIONS_REQUEST_LOCATION = 101;
	private final int PERMISSIONS_REQUEST_CAMERA = 2;
	private final int PERMISSIONS_REQUEST_WRITE = 3;

	public LorvotorActivity() {
		super();
		// mInstance is recorded before onCreate runs, so the static methods can reach this
		// activity as soon as it has been constructed.
		mInstance = this;
		mDeviceList = new ArrayList<String>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Only the exact string "true" keeps the screen on; any other non-null value clears the flag,
	 * and null changes nothing.
	 */
	public static void keepDisplayOn(String value) {
		Log.i("LORVOTOR JAVA","public static void keepDisplayOn: '" + value + "'");
		if(value == null) {
			return;
		}
		final boolean keepOn = "true".equals(value);
		// Window flags are changed on the UI thread, and an exception thrown there is logged
		// inside the runnable, so it never reaches the caller.
		mInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if(keepOn) {
						Log.i("LORVOTOR JAVA", "Adding flag FLAG_KEEP_SCREEN_ON");
						mInstance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						Log.i("LORVOTOR JAVA", "Clearing flag FLAG_KEEP_SCREEN_ON");
						mInstance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				} catch (Exception e) {
					Log.e("LORVOTOR JAVA", "ex 02: " + e.toString());
				}
			}
		});
	}

	/**
	 * deviceName is only logged; the scan reports every device it finds, not just a device with
	 * that name.
	 */
	public static void startBlutoothSearch( String deviceName, long nTimeoutMs )
	{
		Log.i("LORVOTOR JAVA","startBlutoothSearch(" + deviceName + ")");
		mInstance.start(nTimeoutMs);
	}

	public static void stopBluetoothSearch() {
		Log.i("LORVOTOR JAVA","stopBluetoothSearch");
		mInstance.stop();
	}

	/**
	 * Returns at once when no scan is running, so the timeout task and a direct call cannot both
	 * report an end. bluetoothSearchEnded is called while mLocker is still held.
	 */
	public void stop() {
		synchronized (mLocker) {
			if( !mIsSearching ) {
				return;
			}

			mIsSearching = false;
			if( mBluetoothAdapter != null ) {
				mTimeoutTimer.cancel();
				mTimeoutTimer.purge();
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
			bluetoothSearchEnded();
		}// mutex
	}


	/**
	 * Permission is checked before the lock is taken. Without it the search ends at once, and if
	 * the user later grants permission, onRequestPermissionsResult calls start again with
	 * SCAN_PERIOD.
	 */
	public void start(long nTimeoutMs) {

		if(!askForLocationPermission()) {
			Log.i("LORVOTOR JAVA", "Permission request started. Searching stopped");
			bluetoothSearchEnded();
			return;
		}
		synchronized (mLocker) {

			try {

				// A second start during a running scan is ignored, and the first scan keeps its
				// original timeout.
				if (mIsSearching) {
					return;
				}
				mIsSearching = true;

				if (mBluetoothAdapter == null) {
					final BluetoothManager bluetoothManager =
							(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					mBluetoothAdapter = bluetoothManager.getAdapter();
				} else {
					// With an adapter from an earlier scan, any leftover scan is stopped and the
					// seen addresses are cleared, so devices are reported afresh.
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mDeviceList.clear();
				}

				// Cancelling the previous timer keeps a stale timeout from stopping the new scan
				// early.
				if (mTimeoutTimer != null) {
					mTimeoutTimer.cancel();
					mTimeoutTimer.purge();
				}
				if (mBluetoothAdapter.isEnabled()) {
					// A cancelled Timer cannot be reused, so each scan gets a new one. Its task
					// calls stop on the timer thread; for example, nTimeoutMs 5000 ends the scan
					// about five seconds after startLeScan.
					mTimeoutTimer = new Timer();
					mTimeoutTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							stop();
						}
					}, nTimeoutMs);

					mBluetoothAdapter.startLeScan(mLeScanCallback);
				} else {
					// With Bluetooth off, the flag is cleared so that a later start is not
					// blocked, and native code is told the search has ended.
					mIsSearching = false;
					Log.i("LORVOTOR JAVA", "bluetooth is not enabled");
					bluetoothSearchEnded();
				}
			} catch (Exception e) {
				// Any failure, such as a missing Bluetooth service, resets the flag and still
				// sends the end signal to native code.
				Log.e("LORVOTOR JAVA", "ex 01: " + e.toString());
				mIsSearching = false;
				bluetoothSearchEnded();
			}
		}// mutex
	}

	/**
	 * Opens a picker for any image type; the result comes back in onActivityResult under
	 * REQUEST_PHOTO.
	 */
	public static void dispatchGetPictureIntent(String folder) {
		Log.v("LORVOTOR JAVA", "dispatchGetPictureIntent");
		// A VmPolicy built with no settings replaces any StrictMode VM checks for the whole
		// process.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		Intent getPictureIntent = new Intent(Intent.ACTION_PICK);
		getPictureIntent.setType("image/*");
		// If no app can handle the pick, nothing happens and no callback reaches native code.
		if (getPictureIntent.resolveActivity(mInstance.getPackageManager()) != null) {
			mInstance.startActivityForResult(getPictureIntent, REQUEST_PHOTO);
		}
	}


	/**
	 * Each missing permission ends the call after the request is sent. A camera grant calls this
	 * method again with an empty param; a write grant does not, so the caller must call again.
	 */
	public static void dispatchTakePictureIntent(String param) {
		Log.i("LORVOTOR JAVA", "dispatchTakePictureIntent");
		if (!mInstance.hasCameraPermission()) {
			Log.i("LORVOTOR JAVA", "No camera permission");
			mInstance.askForCameraPermission();
			return;
		}

		Log.i("LORVOTOR JAVA", "pass 2");

		if( !mInstance.hasWritePermission()) {
			Log.i("LORVOTOR JAVA", "No write permission");
			mInstance.askForWritePermission();
			return;
		}

		// The first "|"-separated field of a non-empty param must parse as an integer; 1 asks for
		// the front camera.
		boolean hasParams = param.length() > 0;
		boolean forceFrontalCamera = false;
		if (hasParams) {
			// For example, "1|x" splits into "1" and "x" and selects the front camera, while "0"
			// or "2" do not.
			String[] params = param.split("\\|");
			forceFrontalCamera = (Integer.parseInt(params[0]) == 1);
		}
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		//try to add extra to open the front camera
		if (forceFrontalCamera)
		{
			takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
		}

		// resolveActivity returns null when no app handles image capture, and then only a log line
		// is written.
		if (takePictureIntent.resolveActivity(mInstance.getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				// createImageFile also stores the path in mCurrentPhotoPath; an IOException leaves
				// photoFile null, which is logged below.
				photoFile = createImageFile();
			} catch (IOException ex) {
				// Error occurred while creating the File
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				try {
					// With EXTRA_OUTPUT set, the camera app writes the full image to this file
					// instead of returning a thumbnail.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(photoFile));
					mInstance.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
				} catch(Exception e)
				{
					Log.i("LORVOTOR JAVA", "Camera exeption: " + e.toString());
				}
			} else {
				Log.i("LORVOTOR JAVA", "createImageFile failed" );
			}
		} else {
			Log.i("LORVOTOR JAVA", "Camera activity not handle the intent" );
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A path goes to native code only if the file exists and is not empty, so a capture the
		// camera app left empty produces no callback at all. Canceling either request reports an
		// empty path instead.
		try {
			// If the result was OK
			if (resultCode == RESULT_OK) {
				// Check which request we're responding to
				if (requestCode == REQUEST_IMAGE_CAPTURE && mCurrentPhotoPath != null) {
					File file = new File(mCurrentPhotoPath);
					if (file.exists() && file.length() > 0) {
						Log.v("Lorvotor", "immagine trovata");
						nativeCameraCallback(mCurrentPhotoPath);
					}
				} else if (requestCode == REQUEST_PHOTO) {
					// getPath turns the content URI into a file path through the media store's
					// DATA column.
					String picturePath = getPath(data.getData());
					File file = new File(picturePath);
					if (file.exists() && file.length() > 0 ) {
						Log.v("Lorvotor","immagine trovata");
						nativeCameraCallback(picturePath);
					}
				}
			} else { // RESULT_CANCELED for example
				if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_PHOTO) {
					nativeCameraCallback("");
				}
			}
		} catch (Exception e) {
			// Failures are logged and native code gets no callback.
			Log.e("Lorvotor", "Failure in onActivityResult", e);
		}
	}

	/**
	 * createTempFile inserts a random number between the prefix and the suffix, so each capture
	 * gets a new file in the public Pictures directory.
	 */
	private static File createImageFile() throws IOException {
		// Create an image file name
		File photoFile = File.createTempFile("imagegrabbed", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		// Remember the path for onActivityResult
		mCurrentPhotoPath = photoFile.getAbsolutePath();
		return photoFile;
	}


	//helper to get picture real path name
	private static String getPath(Uri uri) {
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = mInstance.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) return null;
		String s;
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			s = cursor.getString(column_index);
		} finally {
			cursor.close();
		}
		return s;
	}

	/**
	 * Without write permission the call only requests it and returns, so the share has to be
	 * called again after the grant. The text is always sent; the image is attached only if the
	 * base64 data decodes to a bitmap and the file is written.
	 */
	public static void shareImage(String base64Image, String message) {
		Log.i("LORVOTOR JAVA","shareImage");

		if( !mInstance.hasWritePermission()) {
			mInstance.askForWritePermission();
			return;
		}

		try
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    shareIntent.putExtra(Intent.EXTRA_TEXT,  Html.fromHtml(message));
			if(base64Image != null && base64Image.length() > 0)
			{
				try {
					byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
					Bitmap b = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					if(b != null) {
						String path = Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_PICTURES) + File.separator + folder;
						File dir = new File(path);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						// The fixed file name means each share overwrites the previous
						// sharedpicture.jpg.
						path = path + File.separator + "sharedpicture.jpg";
						FileOutputStream out = new FileOutputStream(path);
						// JPEG quality 95 on a scale of 0 to 100.
						b.compress(Bitmap.CompressFormat.JPEG, 95, out);
						out.close();
						File picFile = new File(path);
						if (picFile.exists()) {
							Uri uri = Uri.parse("file://" + path);
							shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						}
					}
				}catch (Exception e)
				{
					// Image errors end here, so the chooser still opens with the text and no
					// attachment.
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
				}
			}
			// The chooser lets the user pick the target app every time.
			mInstance.startActivity(Intent.createChooser(shareIntent, "Share image:"));
		}catch (Exception ex)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			Log.i("LORVOTOR JAVA","shareImage ex2: " + ex.toString() + sw.toString());
		}
	}

	public static void setFolder(String folderName) {
		// This affects only the shareImage and sendEmail calls made afterwards.
		folder = folderName;
		Log.i("LORVOTOR JAVA","setFolder" + folderName);
	}

	/**
	 * image1 to image3 carry base64 image data; null or empty ones are skipped.
	 */
	public static void sendEmail(String message, String subject, String image1, String image2, String image3)
	{
		Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Recipient and CC are left empty for the user to fill in within the mail app.
		i.putExtra(Intent.EXTRA_EMAIL, "");
		i.putExtra(Intent.EXTRA_CC, "");
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		// ACTION_SEND_MULTIPLE takes its attachments as a list of URIs in EXTRA_STREAM.
		i.setType("text/html");
		ArrayList<String> images = new ArrayList<String>();
		if(image1 != null && image1.length()> 0) { images.add(image1);}
		if(image2 != null && image2.length()> 0) { images.add(image2);}
		if(image3 != null && image3.length()> 0) { images.add(image3);}

		// The list holds one URI per image that decoded and was written, and it may be empty.
		i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, createImageFile(images));
		mInstance.startActivity(i);
	}

	/**
	 * Decodes all images first and drops those that give no bitmap, then writes the rest as
	 * img0.jpg, img1.jpg and so on, numbered by position among the decoded ones. For example, if
	 * image2 fails to decode, image3 is written as img1.jpg. Files from earlier calls are
	 * overwritten.
	 */
	private static ArrayList<Uri> createImageFile(ArrayList<String> images)
	{
		ArrayList<Bitmap> bitmapImages = new ArrayList<>();
		for(int i = 0; i < images.size(); i++ ) {
			byte[] decodedString = Base64.decode(images.get(i), Base64.DEFAULT);
			Bitmap b = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			if(b != null) {
				bitmapImages.add(b);
			}
		}

		ArrayList<Uri> attach = new ArrayList<Uri>();
		try
		{
			String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+ File.separator + folder;
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			for(int i = 0; i < bitmapImages.size(); i++ ) {
				Bitmap b = bitmapImages.get(i);
				String filePath = path + File.separator + "img" + i +".jpg";
				FileOutputStream out = new FileOutputStream(filePath);
				b.compress(Bitmap.CompressFormat.JPEG, 95, out);
				out.close();
				File f = new File(filePath);
				if( f.exists() ) {
					attach.add(Uri.fromFile(f));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return attach;
	}

	/**
	 * Each scan result is posted to the UI thread, where the address is recorded under mLocker,
	 * and only the first sighting of each address goes to bluetoothDeviceFound with its RSSI and
	 * raw advertisement bytes.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan( final BluetoothDevice device, final int fRssi, final byte[] scanRecord) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String address = device.getAddress();
							boolean bNewDeviceFound = false;
							synchronized (mLocker) {
								if (!mDeviceList.contains(address)) {
									bNewDeviceFound = true;
									mDeviceList.add(address);
								}
								Log.i("LORVOTOR JAVA", "mLeScanCallback: " + bNewDeviceFound);
							}//mutex
							// The native call is made after mLocker is released.
							if (bNewDeviceFound) {
								bluetoothDeviceFound( address, fRssi, scanRecord );
							}
						}
					});
				}
			};

	/**
	 * Native methods called to report scan results, the end of a scan and the chosen image path.
	 * getTranslation supplies the dialog texts by key, with 1 used for the title and 2 for the
	 * message below.
	 */
	public static native void bluetoothDeviceFound( String deviceAddress, int RSSI, byte[] broadcastData );
	public static native void bluetoothSearchEnded();
	public static native void nativeCameraCallback(String imagePath);
	public static native String getTranslation(int key);

	private boolean hasWritePermission()
	{
		int result = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return result == PackageManager.PERMISSION_GRANTED;
	}

	private boolean hasCameraPermission()
	{
		int result = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		return result == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Either coarse or fine location counts as enough.
	 */
	private boolean hasLocationPermission()
	{
		int permissionCoarse = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		int permissionFine = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);
		return permissionCoarse == PackageManager.PERMISSION_GRANTED || permissionFine == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns true when permission is already held. Otherwise it starts either the system prompt
	 * or an explanation dialog, and the result arrives later through onRequestPermissionsResult.
	 */
	private boolean askForLocationPermission()
	{
		if(hasLocationPermission()) {
			return true;
		}


		// When neither permission needs a rationale, the system prompt is shown directly for
		// coarse location alone; otherwise a dialog explains first, and its OK button requests
		// both.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)
			&& !ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_FINE_LOCATION) ) {

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
			return hasLocationPermission();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						String titleText = LorvotorActivity.getTranslation(1);
						String messageText = LorvotorActivity.getTranslation(2);
						AlertDialog.Builder builder = new AlertDialog.Builder(mInstance);
						builder
								.setMessage(messageText)
								.setTitle(titleText)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										ActivityCompat.requestPermissions(LorvotorActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
									}
								})
								.setCancelable(true);
						AlertDialog alert = builder.create();
						alert.show();
					} catch (Exception e) {
						Toast.makeText(mInstance, e.toString(), Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		return false;
	}

	/**
	 * Asks directly unless Android says a rationale should be shown, in which case the translated
	 * dialog comes first.
	 */
	private void askForCameraPermission()
	{
		String[] permissions = {Manifest.permission.CAMERA};
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.CAMERA)) {

			ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CAMERA);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						String titleText = LorvotorActivity.getTranslation(1);
						String messageText = LorvotorActivity.getTranslation(2);
						AlertDialog.Builder builder = new AlertDialog.Builder(mInstance);
						builder
								.setMessage(messageText)
								.setTitle(titleText)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										ActivityCompat.requestPermissions(LorvotorActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
									}
								})
								.setCancelable(true);
						AlertDialog alert = builder.create();
						alert.show();
					} catch (Exception e) {
						Toast.makeText(mInstance, e.toString(), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * Same pattern as the camera request, for external storage writes.
	 */
	private void askForWritePermission()
	{
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_WRITE);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						String titleText = LorvotorActivity.getTranslation(1);
						String messageText = LorvotorActivity.getTranslation(2);
						AlertDialog.Builder builder = new AlertDialog.Builder(mInstance);
						builder
								.setMessage(messageText)
								.setTitle(titleText)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										ActivityCompat.requestPermissions(LorvotorActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE);
									}
								})
								.setCancelable(true);
						AlertDialog alert = builder.create();
						alert.show();
					} catch (Exception e) {
						Toast.makeText(mInstance, e.toString(), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first requested permission is checked, and it is read from the system again
		// rather than from grantResults. A location grant restarts scanning with SCAN_PERIOD
		// rather than the caller's timeout, and a camera grant retries the capture with the
		// default back camera.
		if(permissions.length > 0 && ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case PERMISSIONS_REQUEST_LOCATION: {
					start(SCAN_PERIOD);
					break;
				}
				case PERMISSIONS_REQUEST_CAMERA:
					dispatchTakePictureIntent("");
					break;
				case PERMISSIONS_REQUEST_WRITE:
				default:
					break;
			}
		}
	}

	/**
	 * value is a percentage, e.g. "50" becomes 0.5 for screenBrightness; a non-numeric value
	 * throws NumberFormatException in the caller's thread.
	 */
	public static void changeScreenBrigthness(String value)
	{
		Log.i("LORVOTOR JAVA","changeScreenBrigthness: '" + value + "'");
		final float brightness = Float.parseFloat(value) / 100;
		// Window attributes are changed on the UI thread because native callers run on other threads.
		mInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams layoutParams = mInstance.getWindow().getAttributes();
				// screenBrightness ranges from 0 to 1, and a negative value means the system
				// default; for example, "-100" gives -1.
				layoutParams.screenBrightness = brightness;
				mInstance.getWindow().setAttributes(layoutParams);
			}
		});
	}
}
