/*
 * Checks LorvotorActivity's static picture and sharing entry points: taking a photo with the
 * camera, picking one from the gallery, sharing a base64 image, and sending e-mail with images
 * attached. Camera and gallery launches need an app that handles the intent, so two such apps are
 * registered before each test, and their answers are fed back through the shadow activity's
 * receiveResult. Each finished capture or pick ends in nativeCameraCallback, with the file path on
 * success and an empty path on cancel. Shared and mailed images are written from their base64 text
 * into the folder given to setFolder, inside the public Pictures directory.
 */
package lorvotor;

import static nativeside.ShadowLorvotorActivity.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 9 to 13: take a photo, pick one, share an image into the set folder, send e-mail. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * A capture needs both CAMERA and WRITE and sharing needs WRITE, while the e-mail test grants
     * neither.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Photos, picked files and the setFolder subfolders all sit under this public Pictures
     * directory.
     */
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    private LorvotorActivity activity;

    @Before
    public void startApp() throws Exception {
        // calls is static, so it is emptied before each test to keep earlier callbacks out of the
        // comparisons.
        calls.clear();
        activity = Robolectric.buildActivity(LorvotorActivity.class).setup().get();
        // Registers apps that answer image capture and image pick, so these intents resolve to a
        // handler.
        installApp("camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        IntentFilter picker = new IntentFilter(Intent.ACTION_PICK);
        picker.addDataType("image/*");
        installApp("gallery", picker);
    }

    @Test
    public void photoIsTakenIntoANewFileAndItsPathSent() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, WRITE);
        // An empty param keeps the default camera, so CAMERA_FACING is left out.
        LorvotorActivity.dispatchTakePictureIntent("");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LorvotorActivity.REQUEST_IMAGE_CAPTURE, camera.requestCode);
        assertFalse(camera.intent.hasExtra("android.intent.extras.CAMERA_FACING"));
        // The output URI is a file URI, and its path is where the camera app must write the photo.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(pictures, photo.getParentFile());
        // imagegrabbed, then digits, then .jpg, so each capture gets a name of its own.
        assertTrue(photo.getName().matches("imagegrabbed\\d+\\.jpg"));
        Files.write(photo.toPath(), new byte[] {1, 2, 3}); // the camera app writes the photo
        // RESULT_OK with no data intent: the path sent is that of the file named in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        LorvotorActivity.dispatchTakePictureIntent("");
        camera = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel still calls back, but with an empty path, so the native side learns that no
        // photo came.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("nativeCameraCallback(" + photo + ")", "nativeCameraCallback()"), calls);
    }

    @Test
    public void paramOneAsksForTheFrontCamera() {
        shadowOf(app).grantPermissions(CAMERA, WRITE);
        // Both 1 and 1|x ask for facing 1, so text after a bar does not stop the front camera
        // being chosen.
        for (String param : new String[] {"1", "1|x"}) {
            LorvotorActivity.dispatchTakePictureIntent(param);
            Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(param, 1, camera.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
        }
    }

    @Test
    public void missingCameraPermissionIsRequestedAndAGrantOpensTheCamera() {
        shadowOf(app).grantPermissions(WRITE);
        LorvotorActivity.dispatchTakePictureIntent("");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);
        // The permission request appears as a started activity with ACTION_REQUEST_PERMISSIONS;
        // the null after it shows that the camera was not started as well.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(app).grantPermissions(CAMERA);
        // Granting the permission and reporting the result is what launches the capture intent.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void galleryPickSendsTheMediaProvidersFilePath() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File picked = new File(pictures, "picked.jpg");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        LorvotorActivity.dispatchGetPictureIntent("");
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LorvotorActivity.REQUEST_PHOTO, gallery.requestCode);
        // The last segment of the picked URI names the file, and MediaProvider turns it into the
        // Pictures path that is sent to the native side.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/picked.jpg")));

        LorvotorActivity.dispatchGetPictureIntent("");
        gallery = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("nativeCameraCallback(" + picked + ")", "nativeCameraCallback()"), calls);
    }

    @Test
    public void shareImageSavesIntoTheFolderAndOpensAChooser() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        // sharedpicture.jpg is written into this subfolder of Pictures.
        LorvotorActivity.setFolder("shared");
        // The markup is dropped from EXTRA_TEXT, which leaves Look.
        LorvotorActivity.shareImage(base64Image(), "<b>Look</b>");
        // A chooser is started, and the send intent itself is its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File saved = new File(pictures, "shared/sharedpicture.jpg");
        assertTrue(saved.length() > 0);
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Look", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // An empty image shares the text alone, with no stream attached.
        LorvotorActivity.shareImage("", "Text only");
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Text only", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void shareImageWithoutWritePermissionRequestsItAndSharesNothing() throws Exception {
        LorvotorActivity.shareImage(base64Image(), "Look");
        assertArrayEquals(new String[] {WRITE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // Only the permission request is started: no chooser appears and nothing is shared.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sendEmailAttachesEachGivenImage() throws Exception {
        LorvotorActivity.setFolder("mail");
        // The empty string is skipped and uses no index, so the two images become img0 and img1,
        // not img0 and img2.
        LorvotorActivity.sendEmail("<i>Hello</i>", "Report", base64Image(), "", base64Image());
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // ACTION_SEND_MULTIPLE carries the attachments as a list of streams in EXTRA_STREAM.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        File img0 = new File(pictures, "mail/img0.jpg");
        File img1 = new File(pictures, "mail/img1.jpg");
        assertEquals(Arrays.asList(Uri.fromFile(img0), Uri.fromFile(img1)), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(img0.length() > 0 && img1.length() > 0);
    }

    /** Another app on the device that answers the filter. */
    private void installApp(String name, IntentFilter filter) {
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        // An implicit startActivity only matches filters that have CATEGORY_DEFAULT, so without it
        // these apps would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static String base64Image() {
        // A 4 by 4 solid red bitmap compressed to PNG, so the code under test gets real image
        // bytes to decode.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    /** Android's media provider: a content URI's DATA column is the file of that name in Pictures. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the DATA column is filled in the single row; any other requested column stays
            // null.
            MatrixCursor cursor = new MatrixCursor(projection);
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
            cursor.newRow().add(MediaStore.Images.Media.DATA, file.getPath());
            return cursor;
        }

        @Override
        public boolean onCreate() { return true; }
        @Override
        public String getType(Uri uri) { return null; }
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
