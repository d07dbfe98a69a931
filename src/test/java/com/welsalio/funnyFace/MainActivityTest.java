/*
 * Drives MainActivity under Robolectric through a whole session: launching, picking a photo,
 * warping it with one or two fingers, switching display style, stepping through history, erasing
 * temp images, and saving or sharing behind a purchase check. Each test calls start() first and
 * usually pick(), which answers the activity's picker intent with a generated JPEG. The touch
 * helpers dispatch events in window coordinates, and pixelAt maps them back into bitmap pixels
 * through the activity's imageX0, imageY0 and imageScale. The helpers share the app, controller
 * and activity fields, which start() sets and a recreate test refreshes.
 */
package com.welsalio.funnyFace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Robolectric runs the activity on the JVM with shadowed Android classes, so tests can read
 * toasts, dialogs, started intents and permission requests directly.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app;
    /**
     * Kept so a test can recreate the activity through the same controller.
     */
    ActivityController<MainActivity> controller;
    /**
     * Set by start() and reassigned after controller.recreate(), because recreation yields a new
     * instance.
     */
    MainActivity activity;

    /**
     * Runs before every test; with a mounted state reported, code that checks
     * Environment.getExternalStorageState sees usable external storage.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // --- the host's part: start, pick, touches ---

    void start() {
        // Starting from the launcher intent exercises the same entry point as the home screen; the
        // first test also checks that it resolves to MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() carries the activity through create, start, resume and visible, so views have
        // positions and sizes before tests read them.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    /** A photo: red grows to the right, green downwards, blue the other way, with a black square in its upper left. */
    Uri photo(int width, int height) throws Exception {
        // Row-major layout: pixel (x, y) is at index y * width + x.
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                // For 600x400 the black square spans x 75 to 149 and y 50 to 99, since width/8 =
                // 75, width/4 = 150, height/8 = 50 and height/4 = 100.
                boolean square = x >= width / 8 && x < width / 4 && y >= height / 8 && y < height / 4;
                // Integer arithmetic: at x = 300 of 600, r = 300 * 255 / 600 = 127 and blue is 255
                // - 127 = 128.
                int r = x * 255 / width, g = y * 255 / height;
                colors[y * width + x] = square ? Color.BLACK : Color.rgb(r, g, 255 - r);
            }
        // The size in the name keeps photos of different sizes apart; the same size overwrites the
        // earlier file.
        File file = new File(app.getCacheDir(), "photo" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 shifts colours slightly, which is why later pixel checks use
            // thresholds or a tolerance of 3.
            Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Clicks Open and scans the queue of intents started for a result for one with ACTION_PICK;
     * returns null when the click started none, as happens while read permission is missing.
     */
    ShadowActivity.IntentForResult clickOpen() {
        activity.findViewById(R.id.open).performClick();
        ShadowActivity.IntentForResult started;
        // Each call removes one intent from the shadow's queue, so non-picker intents are skipped
        // and consumed.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null)
            if (Intent.ACTION_PICK.equals(started.intent.getAction())) return started;
        return null;
    }

    /**
     * Grants read permission so Open goes straight to the picker, then delivers the URI as a
     * RESULT_OK answer to that request.
     */
    void pick(Uri uri) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult picker = clickOpen();
        // The picker must be started with request code 1, the code the result is delivered back
        // under.
        assertEquals(1, picker.requestCode);
        // Without the pause, two picks in one millisecond could get the same temp file name.
        Thread.sleep(2);    // temp images are named by the millisecond
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Builds one MotionEvent with a finger per array entry, pointer id equal to its index, and
     * sends it through the activity so its touch handling sees window coordinates.
     */
    void touch(int action, float[]... fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; metaState, buttonState, deviceId, edgeFlags,
        // source and flags are 0, and x and y precision are 1.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * One-finger stroke: down at the start, ten moves at equal tenths of the way, then up at the
     * end; from c-20 to c+20 each move advances 4 px.
     */
    void drag(float fromX, float fromY, float toX, float toY) throws Exception {
        // Pauses for the same reason as pick, since a stroke that changes the image writes a new
        // temp file.
        Thread.sleep(2);
        touch(MotionEvent.ACTION_DOWN, new float[]{fromX, fromY});
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, new float[]{fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10});
        touch(MotionEvent.ACTION_UP, new float[]{toX, toY});
    }

    /** Two fingers on a horizontal line through y, the first moving from x from0 to to0, the second from from1 to to1. */
    void twoFingers(float y, float from0, float to0, float from1, float to1) throws Exception {
        Thread.sleep(2);
        // Puts pointer index 1 into the action's pointer-index bits, so POINTER_DOWN and
        // POINTER_UP refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, new float[]{from0, y});
        // The first finger goes down alone, then the second joins, and from here on both
        // coordinates travel in every event.
        touch(MotionEvent.ACTION_POINTER_DOWN | second, new float[]{from0, y}, new float[]{from1, y});
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, new float[]{from0 + (to0 - from0) * i / 10, y}, new float[]{from1 + (to1 - from1) * i / 10, y});
        // The second finger lifts while both are still reported, then the first lifts alone,
        // mirroring the order they went down in.
        touch(MotionEvent.ACTION_POINTER_UP | second, new float[]{to0, y}, new float[]{to1, y});
        touch(MotionEvent.ACTION_UP, new float[]{to0, y});
    }

    /** Center of the image view, in window coordinates. */
    float[] viewCenter() {
        // getLocationInWindow fills the view's top-left corner in window coordinates; half the
        // width and height are added to reach the centre.
        int[] location = new int[2];
        activity.imageView.getLocationInWindow(location);
        return new float[]{location[0] + activity.imageView.getWidth() / 2f, location[1] + activity.imageView.getHeight() / 2f};
    }

    int pixelAt(Bitmap bitmap, float windowX, float windowY) {
        // Subtracts the image's window origin and multiplies by imageScale; with imageX0 = 100 and
        // imageScale = 2, window x 150 maps to bitmap x 100.
        return bitmap.getPixel((int) ((windowX - activity.imageX0) * activity.imageScale), (int) ((windowY - activity.imageY0) * activity.imageScale));
    }

    Bitmap shown() {
        // The view's drawable can differ from activity.bitmap, since grey and line styles change
        // only what is shown.
        return ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
    }

    File tempFile(int index) {
        // Temp images are read by the name the activity stores for each history slot.
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), activity.tempFileName[index]);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    void clickDialog(int which) {
        // Clicks a button of the most recently shown dialog, then idles the main looper so work
        // posted by the click, such as dismissal, runs before assertions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    static boolean isGrey(int color) {
        // Equal red, green and blue means the pixel carries no colour.
        return Color.red(color) == Color.green(color) && Color.green(color) == Color.blue(color);
    }

    Uri savedImage() {
        // Returns the URI of the first image row in the media store, or null when there is none;
        // tests use null to prove nothing was saved.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
        }
    }

    Bitmap read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // decodeStream returns null when the bytes are not an image.
            return BitmapFactory.decodeStream(in);
        }
    }

    // --- Start ---

    @Test
    public void startShowsOnlyOpenWithTheOpeningHintAndDeletesEarlierTempImages() throws Exception {
        File dcim = app.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        // One file matches the temp naming and one does not; start should remove only the first.
        File earlier = new File(dcim, "FingerStrokeComic_temp_1.jpg"), other = new File(dcim, "holiday.jpg");
        // Checks both files were really created, so the existence checks afterwards mean
        // something.
        assertTrue(earlier.createNewFile() && other.createNewFile());

        start();

        assertEquals(MainActivity.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, visibility(R.id.open));
        // Before any image, every button but Open is hidden.
        for (int id : new int[]{R.id.share, R.id.save, R.id.delete, R.id.forward, R.id.backward, R.id.colorImage, R.id.greyImage, R.id.texture})
            assertEquals(View.INVISIBLE, visibility(id));
        assertEquals(app.getString(R.string.openingMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(earlier.exists());
        assertTrue(other.exists());
    }

    // --- Open a photo ---

    @Test
    public void openPicksAnImageResizesItOnceAndShowsItWithItsButtons() throws Exception {
        start();
        pick(photo(600, 400));

        assertEquals(app.getString(R.string.usage), ShadowToast.getTextOfLatestToast());
        // 600 is at most 1000, so both sides double: 600x400 becomes 1200x800.
        assertEquals(1200, activity.bitmap.getWidth());
        assertEquals(800, activity.bitmap.getHeight());
        assertEquals(activity.bitmap, shown());
        // The temp copy on disk is written at the resized width, not the picked one.
        assertEquals(1200, BitmapFactory.decodeFile(tempFile(0).getPath()).getWidth());
        for (int id : new int[]{R.id.colorImage, R.id.greyImage, R.id.texture, R.id.save, R.id.share, R.id.delete})
            assertEquals(View.VISIBLE, visibility(id));
        // With a single image there is no history to step through.
        assertEquals(View.INVISIBLE, visibility(R.id.backward));
        assertEquals(View.INVISIBLE, visibility(R.id.forward));
    }

    @Test
    public void sizeIsDoubledAtOrBelow1000KeptInRangeAndHalvedAbove4000() throws Exception {
        start();
        // 1000 is exactly the lower bound and still doubles to 2000.
        pick(photo(1000, 10));
        assertEquals(2000, activity.bitmap.getWidth());
        // 1001 lies within the kept range and stays as it is.
        pick(photo(10, 1001));
        assertEquals(1001, activity.bitmap.getHeight());
        // 4002 exceeds 4000 and halves to 2001.
        pick(photo(4002, 10));
        assertEquals(2001, activity.bitmap.getWidth());
        // Each accepted pick adds one image to the history.
        assertEquals(3, activity.numberImages);
    }

    @Test
    public void cancelledOrUnreadablePickChangesNothing() throws Exception {
        start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult picker = clickOpen();
        // A cancelled picker returns no data intent at all.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);

        assertEquals(0, activity.numberImages);
        // -1 means no image is current.
        assertEquals(-1, activity.currentImageIndex);
        assertEquals(View.INVISIBLE, visibility(R.id.save));

        pick(photo(600, 400));
        File notAnImage = new File(app.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            out.write("not an image".getBytes());
        }
        // The text file does not decode, so the count and the current bitmap stay as the earlier
        // pick left them.
        pick(Uri.fromFile(notAnImage));
        assertEquals(1, activity.numberImages);
        assertEquals(1200, activity.bitmap.getWidth());
    }

    @Test
    public void withoutStoragePermissionOpenAndSaveAskForItOrExplainWhy() throws Exception {
        start();
        // With read permission denied, Open asks for it instead of starting the picker.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertNull(clickOpen());
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        ShadowToast.reset();
        // Simulates the user granting the request made under code 1; the activity answers with the
        // opening hint again.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.openingMessage), ShadowToast.getTextOfLatestToast());

        // When the system says a rationale should be shown, Open explains in a toast instead of
        // asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        assertNull(clickOpen());
        assertEquals(app.getString(R.string.request_read_permission), ShadowToast.getTextOfLatestToast());

        pick(photo(600, 400));
        // Marked as purchased so Save passes the premium check and reaches the write-permission
        // check.
        activity.mBillingManager.isPurchased = true;
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.save);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Share then explains why write permission is needed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(R.id.share);
        assertEquals(app.getString(R.string.request_write_permission), ShadowToast.getTextOfLatestToast());
        assertNull(savedImage());
        // Neither path saved an image or opened the premium dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // --- Stroke warp ---

    @Test
    public void oneFingerStrokeDragsThePictureAlongItIntoANewImage() throws Exception {
        start();
        pick(photo(600, 400));
        Bitmap before = activity.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        float[] c = viewCenter();

        // A 40 px horizontal stroke through the view's centre.
        drag(c[0] - 20, c[1], c[0] + 20, c[1]);

        // The warped image is appended after the original and becomes current.
        assertEquals(2, activity.numberImages);
        assertEquals(1, activity.currentImageIndex);
        // isEdit marks the new image as produced by a warp.
        assertTrue(activity.isEdit[1]);
        assertTrue(tempFile(1).exists());
        // the stroke's end now shows what lay to its left, where red is weaker
        assertTrue(Color.red(pixelAt(activity.bitmap, c[0] + 20, c[1])) < Color.red(pixelAt(before, c[0] + 20, c[1])) - 10);
        // Pixels near opposite corners of the 1200x800 bitmap lie far from the stroke and are
        // untouched.
        assertEquals(before.getPixel(5, 5), activity.bitmap.getPixel(5, 5));
        assertEquals(before.getPixel(1195, 795), activity.bitmap.getPixel(1195, 795));
    }

    @Test
    public void strokeWhollyOutsideTheImageChangesNothing() throws Exception {
        start();
        pick(photo(600, 400));
        int[] location = new int[2];
        activity.imageView.getLocationInWindow(location);
        // the wide image leaves a white margin above it in the view
        drag(location[0] + 20, location[1] + 2, location[0] + 100, location[1] + 2);

        // No image is added, and the original stays current.
        assertEquals(1, activity.numberImages);
        assertEquals(0, activity.currentImageIndex);
    }

    // --- Pinch and spread ---

    @Test
    public void pinchSqueezesAndSpreadSwellsAroundTheFingersMidpoint() throws Exception {
        start();
        pick(photo(600, 400));
        // A copy is taken because the warp replaces activity.bitmap with a new image.
        Bitmap before = activity.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        float[] c = viewCenter();

        // the fingers start 100 and 50 px from where they end around, and end 30 px from it
        twoFingers(c[1], c[0] - 100, c[0] - 30, c[0] + 50, c[0] + 30);
        // The pinch adds one image.
        assertEquals(2, activity.numberImages);
        // the ring at their mean start distance moved in to their end: the picture is squeezed
        assertEquals(Color.red(pixelAt(before, c[0] + 75, c[1])), Color.red(pixelAt(activity.bitmap, c[0] + 30, c[1])), 3);
        // A corner far from the fingers keeps its colour.
        assertEquals(before.getPixel(5, 5), activity.bitmap.getPixel(5, 5));

        // Steps back to the original so the spread starts from the same picture as before.
        click(R.id.backward);
        // Both fingers move outward from 30 px to 80 px on either side of the centre.
        twoFingers(c[1], c[0] - 30, c[0] - 80, c[0] + 30, c[0] + 80);
        // The count grows to 3, and the new image takes index 1, right after the one it was made
        // from.
        assertEquals(3, activity.numberImages);
        assertEquals(1, activity.currentImageIndex);
        // spread: what lay 30 px from the center now lies 80 px from it
        assertEquals(Color.red(pixelAt(before, c[0] + 30, c[1])), Color.red(pixelAt(activity.bitmap, c[0] + 80, c[1])), 3);
    }

    // --- Display style ---

    @Test
    public void greyAndLineChangeOnlyWhatIsShownAndColorShowsTheImageAgain() throws Exception {
        start();
        pick(photo(600, 400));
        // The same Bitmap object is kept to compare against what the view shows later.
        Bitmap stored = activity.bitmap;
        // Pixel (900, 400) lies in the gradient, well away from the black square.
        int storedPixel = stored.getPixel(900, 400);

        click(R.id.greyImage);
        assertTrue(isGrey(shown().getPixel(900, 400)));
        // Grey changes only the displayed copy; the stored image keeps its colour.
        assertEquals(storedPixel, activity.bitmap.getPixel(900, 400));
        assertFalse(isGrey(storedPixel));

        click(R.id.texture);
        // the black square's left edge is a dark line; its inside and the smooth photo are white
        assertTrue(Color.red(shown().getPixel(150, 150)) < 100);
        assertTrue(Color.red(shown().getPixel(225, 150)) > 230);
        assertTrue(Color.red(shown().getPixel(900, 600)) > 230);
        assertEquals(storedPixel, activity.bitmap.getPixel(900, 400));

        click(R.id.colorImage);
        assertEquals(stored, shown());
        // The temp file on disk stays in colour whatever style is shown.
        assertFalse(isGrey(BitmapFactory.decodeFile(tempFile(0).getPath()).getPixel(900, 400)));
    }

    // --- History ---

    @Test
    public void backwardAndForwardStepThroughTheSessionsImages() throws Exception {
        start();
        pick(photo(600, 400));
        // Grey applies to image 0 alone.
        click(R.id.greyImage);
        // 2000 lies within the kept range, so the width is unchanged.
        pick(photo(2000, 1500));
        assertEquals(2000, activity.bitmap.getWidth());
        // The new image shows in colour: display style is held per image.
        assertFalse(isGrey(shown().getPixel(1500, 700)));
        assertEquals(View.VISIBLE, visibility(R.id.backward));
        assertEquals(View.INVISIBLE, visibility(R.id.forward));

        click(R.id.backward);
        assertEquals(0, activity.currentImageIndex);
        assertEquals(1200, activity.bitmap.getWidth());
        // Returning to image 0 brings back its grey style.
        assertTrue(isGrey(shown().getPixel(900, 400)));
        assertEquals(View.INVISIBLE, visibility(R.id.backward));
        assertEquals(View.VISIBLE, visibility(R.id.forward));

        click(R.id.forward);
        assertEquals(1, activity.currentImageIndex);
        assertEquals(2000, shown().getWidth());
    }

    @Test
    public void at128ImagesTheOldestIsDropped() throws Exception {
        start();
        pick(photo(600, 400));
        // A 2x2 bitmap keeps the 127 further writes fast.
        activity.bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // Together with the pick, this fills the history to 128 images.
        for (int i = 1; i < 128; i++) {
            // The pause gives each temp file a distinct millisecond name.
            Thread.sleep(1);
            activity.addImage(false);
        }
        File oldest = tempFile(0);
        String second = activity.tempFileName[1];
        Thread.sleep(1);
        // The 129th image pushes the oldest out.
        activity.addImage(false);

        assertEquals(128, activity.numberImages);
        assertEquals(127, activity.currentImageIndex);
        assertFalse(oldest.exists());
        // Names shift down one slot, so the former second is now first.
        assertEquals(second, activity.tempFileName[0]);
        assertTrue(tempFile(127).exists());
    }

    // --- Erase ---

    @Test
    public void eraseDeletesEveryTempImageAndCancelKeepsThem() throws Exception {
        start();
        pick(photo(600, 400));
        pick(photo(2000, 1500));
        File first = tempFile(0), second = tempFile(1);

        click(R.id.delete);
        // Cancel keeps both images and their files.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, activity.numberImages);
        assertTrue(first.exists() && second.exists());

        click(R.id.delete);
        // Confirming deletes every temp file and empties the history.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, activity.numberImages);
        assertEquals(-1, activity.currentImageIndex);
        assertFalse(first.exists() || second.exists());
        assertEquals(View.INVISIBLE, activity.imageView.getVisibility());
        for (int id : new int[]{R.id.share, R.id.save, R.id.delete, R.id.backward, R.id.colorImage, R.id.greyImage, R.id.texture})
            assertEquals(View.INVISIBLE, visibility(id));
        assertEquals(View.VISIBLE, visibility(R.id.open));
    }

    // --- Save, Share, Premium purchase ---

    @Test
    public void unpaidSaveAndShareShowThePremiumDialogWhoseUpgradeStartsThePurchase() throws Exception {
        start();
        pick(photo(600, 400));
        // Write permission is granted so Save reaches the purchase check rather than a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        click(R.id.save);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Premium Upgrade", shadowOf(dialog).getTitle().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Upgrade calls the billing manager's purchase, which shows this toast and buys nothing.
        assertEquals("Billing is not available here", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.mBillingManager.getIsPurchased());

        click(R.id.share);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Declining closes the dialog without saving anything.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(savedImage());
    }

    @Test
    public void paidSaveWritesTheColourImageIntoTheGallery() throws Exception {
        start();
        pick(photo(600, 400));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The purchase flag is set directly on the billing manager.
        activity.mBillingManager.isPurchased = true;
        // Grey is shown to prove Save writes the stored colour image, not the display.
        click(R.id.greyImage);

        click(R.id.save);

        assertEquals(app.getString(R.string.savedMessage), ShadowToast.getTextOfLatestToast());
        Uri uri = savedImage();
        assertEquals("image/jpeg", app.getContentResolver().getType(uri));
        Bitmap saved = read(uri);
        assertEquals(1200, saved.getWidth());
        assertEquals(800, saved.getHeight());
        assertFalse(isGrey(saved.getPixel(900, 400)));
        // A successful paid save leaves the activity marked premium.
        assertTrue(activity.isPremium);
    }

    @Test
    public void paidShareSavesTheImageAndOffersItToOtherApps() throws Exception {
        start();
        pick(photo(600, 400));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.mBillingManager.isPurchased = true;

        click(R.id.share);

        assertEquals(app.getString(R.string.alsoSavedMessage), ShadowToast.getTextOfLatestToast());
        // Share wraps its ACTION_SEND in a chooser intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The streamed URI is the gallery entry Share just saved.
        assertEquals(savedImage(), uri);
        assertEquals(1200, read(uri).getWidth());
    }

    // --- Keep state ---

    @Test
    public void recreatingTheActivityBringsBackImagesIndexStyleAndEditFlag() throws Exception {
        start();
        pick(photo(600, 400));
        float[] c = viewCenter();
        // The stroke creates image 1 and marks it edited.
        drag(c[0] - 20, c[1], c[0] + 20, c[1]);
        click(R.id.backward);
        // Image 0 is current and grey before recreation.
        click(R.id.greyImage);

        // recreate() destroys the activity and builds a new one from its saved state.
        controller.recreate();
        activity = controller.get();

        assertEquals(2, activity.numberImages);
        assertEquals(0, activity.currentImageIndex);
        // Grey is stored as style 1 for image 0.
        assertEquals(1, activity.displayStyle[0]);
        assertTrue(activity.isEdit[1]);
        assertEquals(1200, activity.bitmap.getWidth());
        assertTrue(isGrey(shown().getPixel(900, 400)));
        // Image 1 still exists after the restore, so Forward is offered.
        assertEquals(View.VISIBLE, visibility(R.id.forward));
        assertTrue(tempFile(1).exists());
    }
}
