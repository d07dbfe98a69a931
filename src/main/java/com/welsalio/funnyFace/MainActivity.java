/*
 * Lets the user pick a gallery image, distort it with finger gestures, and step through, view,
 * save or share the resulting versions. A picked image is resized, written as a JPEG temp file
 * into the app's DCIM folder and pushed onto a stack of at most 128 versions. That stack is held
 * in the parallel arrays tempFileName, displayStyle and isEdit, with currentImageIndex and
 * numberImages. Touch events record each finger's points in bitmap pixel coordinates; when the
 * last finger lifts, renderEffect runs a native squeeze or move effect on the in-memory bitmap and
 * addImage stores the result as a new version after the current one. Only the current version
 * stays in memory; navigation and state restore reload it from its temp file, and the grey or line
 * style is applied to a copy only when drawing.
 */
package com.welsalio.funnyFace;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class MainActivity extends Activity {

    // billing manager
    billingManager mBillingManager;
    /**
     * Caches a known purchase: once true, the save and share handlers stop asking the billing
     * manager, because the && short-circuits.
     */
    boolean isPremium = false;

    // temporary image file name
    final String tempFileNamePrefix = "FingerStrokeComic_temp_";

    // max and min dimension of image
    final int maxImageDimension = 4000;
    /**
     * Used with maxImageDimension by adjustBitmapSize, which looks at the longer side and applies
     * only one step. For example, 5000x3000 becomes 2500x1500, 800x600 becomes 1600x1200, and
     * 300x200 becomes 600x400, which is still below the minimum.
     */
    final int minImageDimension = 1000;

    // max number of images in one session
    final int maxNumberImages = 128;

    // max number of touches
    final int maxNumberTouches = 10;

    // touch information
    int numberTouches = 0;
    /**
     * Per-finger cap on recorded points; addToHistory ignores points after a row holds this many.
     */
    public static final int maxHistoryCount = 256;
    /**
     * Indexed by pointer ID and then by sample. Every PointF is allocated once in onCreate, and
     * addToHistory overwrites its x and y instead of allocating.
     */
    PointF[][] touches = new PointF[maxNumberTouches][maxHistoryCount];
    /**
     * Number of valid samples in each pointer's row of touches. Zero means that pointer has
     * recorded nothing in the current gesture.
     */
    int[]  historyCount = new int[maxNumberTouches];

    // bitmap
    Bitmap bitmap;
    private boolean isFirstUsage = false;

    /**
     * -1 means no image is loaded; refreshDisplay hides the view in that case, and
     * setButtonVisibility hides every button except open.
     */
    int currentImageIndex = -1;
    /**
     * Count of filled slots in the three per-version arrays. Slots 0..numberImages-1 are valid,
     * ordered oldest first.
     */
    int numberImages = 0;

    // open button has been pushed but image has not been chosen because of lacking permission
    boolean isResendingOpenAlert = false;

    // display style,  0 = Color, 1 = Grey, 2 = Line

    int [] displayStyle = new int [maxNumberImages];
    /**
     * True for versions produced by a gesture and false for freshly picked images; it is set by
     * addImage and carried through instance state.
     */
    boolean []  isEdit = new boolean [maxNumberImages];
    /**
     * File names relative to the app's DCIM folder, one per version. readImage and
     * deleteSavedTempImages resolve them against that folder.
     */
    String [] tempFileName = new String[maxNumberImages];

    // the following is for image coordination conversions
    int bitmapWidth;
    int bitmapHeight;
    /**
     * Window-coordinate rectangle occupied by the drawn bitmap inside imageView. It is computed on
     * ACTION_DOWN and reused for every point of the same gesture.
     */
    float imageX0, imageY0, imageX1, imageY1;
    int screenHeight, screenWidth;
    int imageViewWidth, imageViewHeight;
    int imageWidth, imageHeight;
    /**
     * Bitmap pixels per view pixel. Multiplying a view-space offset by it gives a bitmap
     * coordinate.
     */
    float imageScale;

    // Views
    ImageView imageView;
    Button mOpenButton;
    Button mShareButton;
    Button mSaveButton;
    Button mDeleteButton;
    Button mForwardButton;
    Button mBackwardButton;
    Button mColorButton;
    Button mGreyButton;
    Button mLineButton;

    private static final String TAG = "fingerStrokeComic";
    /**
     * Request code sent with every permission request; onRequestPermissionsResult ignores other
     * codes.
     */
    private static final int PERMISSION_CODE = 1;

    // native functions

    public native void processMove(byte[] pixels, int width, int height, int [] xArray, int [] yArray, int numberPoints, float pressure);
    /**
     * Each native method receives the raw pixel bytes from convertBitmapToByteArrayUncompressed.
     * The caller copies the array back into a bitmap afterwards, so whatever the native code
     * writes into it becomes the new pixels.
     */
    public native void processSqueeze(byte[] pixels, int width, int height, int centerX, int centerY, int inRadius, int outRadius);
    public native void convert2Grey(byte[] pixels, int width, int height);
    public native void convert2Line(byte[] pixels, int width, int height);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the activity to portrait, so the screen size read below from the display metrics
        // matches the layout in use.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.content_main);

        // load native lib
        System.loadLibrary("native-lib");

        // Billing manager
        mBillingManager = new billingManager(this);
        // Initial value only; the save and share handlers query the billing manager again on each
        // tap until a purchase is seen.
        isPremium = mBillingManager.getIsPurchased();

        // views
        mOpenButton = findViewById(R.id.open);
        mShareButton = findViewById(R.id.share);
        mSaveButton = findViewById(R.id.save);
        mDeleteButton = findViewById(R.id.delete);
        mForwardButton = findViewById(R.id.forward);
        mBackwardButton = findViewById(R.id.backward);
        mColorButton = findViewById(R.id.colorImage);
        mGreyButton = findViewById(R.id.greyImage);
        mLineButton = findViewById(R.id.texture);

        // set visibility
        setButtonVisibility();

        // screen
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // screenHeight and screenWidth are stored here; the touch mapping measures imageView
        // itself instead.
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        imageView = findViewById(R.id.screen);
        imageView.setBackgroundColor(Color.WHITE);

        // clean temp files for previous runs
        if(savedInstanceState == null) {
            // new session
            isFirstUsage = true;
            Toast tt = Toast.makeText(this, R.string.openingMessage, Toast.LENGTH_LONG);
            tt.setGravity(Gravity.CENTER, 0, 200);
            tt.show();

            // clean temp files
            cleanTempFiles();
        }

        // clear history
        numberTouches = 0;
        // Allocates every PointF slot once, so addToHistory never needs a null check.
        for(int i=0; i<maxNumberTouches; i++) {
            historyCount [i] = 0;
            for(int j=0; j<maxHistoryCount; j++)
                touches [i][j] = new PointF();
        }

        // buttons

        mColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Only redraws when the style changes. The stored bitmap stays in color; the style is
            // applied to a copy inside refreshDisplay.
            if(displayStyle[currentImageIndex] != 0) {
                displayStyle[currentImageIndex] = 0;
                refreshDisplay();
            }
            }
        });

        mGreyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if(displayStyle[currentImageIndex] != 1) {
                displayStyle[currentImageIndex] = 1;
                refreshDisplay();
            }
            }
        });

        mLineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if(displayStyle[currentImageIndex]!= 2) {
                displayStyle[currentImageIndex] = 2;
                refreshDisplay();
            }
            }
        });

        mOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // choose an image

                String state = Environment.getExternalStorageState();
                // The picker is launched only when external storage is mounted and read permission
                // is already held. Request code 1 is the one onActivityResult handles.
                if(Environment.MEDIA_MOUNTED.equals(state)) {
                    if(checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 1);
                    } else {
                        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                        // Remembers that the tap was lost to the permission prompt, so a later
                        // grant shows the opening hint again. The picker itself is not relaunched;
                        // the user taps open again.
                        isResendingOpenAlert = true;
                    }
                }
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check permission
                if(checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Shows the upgrade dialog and stops when neither the cached flag nor the
                    // billing manager reports a purchase. Choosing Upgrade starts the purchase,
                    // but nothing is saved on this tap.
                    if(!isPremium && !mBillingManager.getIsPurchased()) {
                        // not purchased
                        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Premium Upgrade");
                        alertDialog.setMessage("Saving/sharing images requires purchase of Premium Upgrade");
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Upgrade",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                        mBillingManager.purchase();
                                    }
                                });
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                        return;
                    } else {
                        // Caches the purchase so later taps skip the billing query.
                        isPremium = true;
                    }

                    // Saves the in-memory bitmap, which is always the color version; a grey or
                    // line style chosen for display is not applied to the saved file.
                    saveBitmap(bitmap, getString(R.string.savedMessage));
                } else {
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        });

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check permission
                if(checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // check if premium is purchased
                    if(!isPremium && !mBillingManager.getIsPurchased()) {
                        // not purchased
                        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Premium Upgrade");
                        alertDialog.setMessage("Saving/sharing images requires purchase of Premium Upgrade");
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Upgrade",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                        mBillingManager.purchase();
                                    }
                                });
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                        return;
                    } else {
                        isPremium = true;
                    }

                    // save image
                    Uri savedImage = saveBitmap(bitmap, getString(R.string.alsoSavedMessage));

                    // share
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM,savedImage);
                    // Grants the chosen receiving app read access to the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, "Share image using"));
                } else {
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // alert

                if(numberImages == 0) return;

                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Alert");
                alertDialog.setMessage("This will erase all edited images. Are you sure?");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Erase",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                                // delete image
                                eraseImages();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });


        mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the newest version. The bitmap is reloaded from disk because only the
                // current version is kept in memory.
                if(currentImageIndex >= numberImages-1) return;
                currentImageIndex++;
                bitmap = readImage(tempFileName[currentImageIndex]);
                if(bitmap == null) return;
                refreshDisplay();
                setButtonVisibility();
            }
        });

        mBackwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the oldest version; the previous one is reloaded from its temp file
                // like forward does.
                if(currentImageIndex <= 0) return;
                currentImageIndex--;
                bitmap =  readImage(tempFileName[currentImageIndex]);
                if(bitmap == null) return;
                refreshDisplay();
                setButtonVisibility();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Deletes the temp file of every version and resets the stack to empty. Index -1 makes
     * refreshDisplay hide the image and setButtonVisibility hide the editing buttons.
     */
    void eraseImages() {
        // delete files
        for(int i=0; i<numberImages; i++) {
            deleteSavedTempImages(tempFileName[i]);
        }

        numberImages = 0;
        currentImageIndex = -1;

        refreshDisplay();
        setButtonVisibility();
    }

    /**
     * Style 0 shows the bitmap as is. Styles 1 and 2 run the native grey or line conversion on a
     * mutable copy, so the stored bitmap used by gestures, saving and temp files stays in color.
     */
    void refreshDisplay() {

        if(currentImageIndex < 0) {
            imageView.setVisibility(View.INVISIBLE);
            return;
        }
        imageView.setBackgroundColor(Color.WHITE);
        imageView.setVisibility(View.VISIBLE);
        if(displayStyle[currentImageIndex] == 0) {
            imageView.setImageBitmap(bitmap);
        } else {
            // The copy is made mutable because copyPixelsFromBuffer below writes into it.
            Bitmap convertedBitmap = bitmap.copy(bitmap.getConfig(), true);
            byte [] pixelArray = convertBitmapToByteArrayUncompressed(convertedBitmap);
            if(displayStyle[currentImageIndex] == 1)
                convert2Grey(pixelArray, convertedBitmap.getWidth(), convertedBitmap.getHeight());
            else
                convert2Line(pixelArray, convertedBitmap.getWidth(), convertedBitmap.getHeight());
            // Puts the converted bytes back into the copy. The byte layout matches because both
            // came from the same bitmap config.
            convertedBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixelArray));
            imageView.setImageBitmap(convertedBitmap);
        }
        imageView.invalidate();
    }

    /**
     * Deletes every file in the app's DCIM folder whose name contains the temp prefix; files of
     * earlier sessions are only ever removed here.
     */
    void cleanTempFiles() {
        String [] files = getExternalFilesDir(Environment.DIRECTORY_DCIM).list();
        for(int i=0; i<files.length; i++) {
            if(files[i].contains(tempFileNamePrefix)) {
                // delete it
                File fileToBeDeleted = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), files[i]);
                fileToBeDeleted.delete();
            }
        }
    }

    /**
     * Writes a version as a quality-100 JPEG named with the prefix and the current millisecond
     * count. It returns the bare file name, or null if the write threw, in which case addImage
     * adds nothing.
     */
    String saveBitmapToTempFile(Bitmap bmp) {
        String fileName = tempFileNamePrefix + System.currentTimeMillis() + ".jpg";
        File image = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), fileName);
        try {
            FileOutputStream fos = new FileOutputStream(image);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return fileName;

    }

    // save image to DCIM folder
    Uri saveBitmap(Bitmap bmp,  String toastMessage) {
        // save image to gallery, through MediaStore on Android Q and above
        String fileName = "fingerStrokeComicImage";
        // isSaved ends up equal to isOpened once compress and close finish without an IOException;
        // it only controls which toast is shown.
        boolean isSaved = false;
        boolean isOpened = false;

        OutputStream outputStream = null;

        // The millisecond count is added to the display name so that repeated saves get distinct
        // files.
        long timeStamp = System.currentTimeMillis();
        Uri imageUri = null;
        try {
                // From Android Q the file is created through MediaStore; below that it is written
                // directly into the public DCIM folder and exposed through the FileProvider.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + timeStamp + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    // Creates the MediaStore row first; its URI is then opened for writing and
                    // also returned to the share handler.
                    imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    try {
                        outputStream = resolver.openOutputStream(imageUri);
                        isOpened = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

            } else {
                    // Below Android Q the JPEG goes straight into the public DCIM folder.
                    String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
                    File image = new File(imagesDir, fileName + timeStamp + ".jpg");
                    // The FileProvider URI is built before writing, using the package name plus
                    // ".fileprovider" as authority, so the share intent can hand it to another
                    // app.
                    imageUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", image);
                    try {
                        outputStream = new FileOutputStream(image);
                        isOpened = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            // Nothing is compressed when neither branch managed to open a stream.
            if(isOpened)  {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
            }
            isSaved = isOpened;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null message suppresses both the success and the failure toast.
        if(toastMessage != null) {
            if(isSaved)
                Toast.makeText(MainActivity.this, toastMessage, Toast.LENGTH_LONG).show();
            else Toast.makeText(MainActivity.this, R.string.notSavedMessage, Toast.LENGTH_LONG).show();
        }
        return imageUri;
    }

    /**
     * Resolves a temp file name against the app's DCIM folder. BitmapFactory returns null when the
     * file is missing or cannot be decoded, so callers check for null.
     */
    Bitmap readImage(String fileName) {
        File tempImgFile = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), fileName);
        String filePath = tempImgFile.getAbsolutePath();
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * The existence check makes deleting an already removed version a no-op.
     */
    void deleteSavedTempImages(String fileName) {
        File f = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), fileName);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Forward shows only when a newer version exists and backward only when an older one does. For
     * example, with 3 versions at index 1 both show, and at index 2 only backward shows. The
     * remaining buttons need at least one version.
     */
    void setButtonVisibility() {
        if(currentImageIndex < numberImages-1) {
            mForwardButton.setVisibility(View.VISIBLE);
        } else mForwardButton.setVisibility(View.INVISIBLE);
        if(currentImageIndex > 0) {
            mBackwardButton.setVisibility(View.VISIBLE);
        } else mBackwardButton.setVisibility(View.INVISIBLE);
        boolean hasImage = numberImages > 0;
        if(hasImage) {
            mColorButton.setVisibility(View.VISIBLE);
        } else mColorButton.setVisibility(View.INVISIBLE);
        if(hasImage)
            mGreyButton.setVisibility(View.VISIBLE);
        else mGreyButton.setVisibility(View.INVISIBLE);
        if(hasImage)
            mLineButton.setVisibility(View.VISIBLE);
        else mLineButton.setVisibility(View.INVISIBLE);
        if(hasImage)
            mSaveButton.setVisibility(View.VISIBLE);
        else mSaveButton.setVisibility(View.INVISIBLE);
        if(hasImage)
            mShareButton.setVisibility(View.VISIBLE);
        else mShareButton.setVisibility(View.INVISIBLE);
        if(hasImage)
            mDeleteButton.setVisibility(View.VISIBLE);
        else mDeleteButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Copies the raw pixels in the bitmap's own config. An ARGB_8888 image of 1000x800 gives
     * getByteCount() = 3,200,000 bytes, four per pixel, rows in order. The returned array is the
     * buffer's backing array, so it can later be wrapped and copied back.
     */
    public byte[] convertBitmapToByteArrayUncompressed(Bitmap bitmap)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        byteBuffer.rewind();
        return byteBuffer.array();
    }

    /**
     * Only the stack metadata is stored, one key per slot with the index appended, for example
     * "tempFileName3". The bitmap is not stored because it can be reread from its temp file.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentImageIndex", currentImageIndex);
        outState.putInt("numberImages", numberImages);
        for(int i=0; i<numberImages; i++) {
            outState.putString("tempFileName"+i, tempFileName[i]);
            outState.putInt("displayStyle" + i, displayStyle[i]);
            outState.putBoolean ("isEdit" + i, isEdit[i]);
        }
    }

    /**
     * Runs only on recreation, when onCreate has skipped cleanTempFiles, so the restored names
     * still refer to existing files.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentImageIndex = savedInstanceState.getInt("currentImageIndex");
        numberImages = savedInstanceState.getInt("numberImages");
        // With no versions there is no file to read; the view and buttons stay as onCreate left
        // them.
        if(numberImages <= 0) return;

        for(int i=0; i<numberImages; i++) {
            tempFileName[i] = savedInstanceState.getString("tempFileName"+i);
            displayStyle[i]  = savedInstanceState.getInt ("displayStyle" + i);
            isEdit[i] = savedInstanceState.getBoolean("isEdit"+i);
        }

        // read bitmap
        bitmap =  readImage(tempFileName[currentImageIndex]);
        if(bitmap == null) return;
        refreshDisplay();
        setButtonVisibility();
    }

    /**
     * Request code 1 comes from the open button's picker intent; a cancelled pick changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean loadedOK = false;
        Bitmap picked = null;

        if(resultCode == Activity.RESULT_CANCELED)
            return;

        if (requestCode == 1) {

            // choose an new image
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri targetUri = data.getData();
                    if(targetUri != null) {
                        // From Android Q the image is decoded through a file descriptor opened by
                        // the content resolver. Older versions query the DATA column for a file
                        // path and decode that path.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(targetUri, "r")) {
                                if(pfd != null) {
                                    FileDescriptor fileDescriptor = pfd.getFileDescriptor();
                                    picked = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                                    loadedOK = picked != null;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The cursor's first row is expected to hold the image's file path.
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(targetUri, filePathColumn, null, null, null);
                            if(cursor != null) {
                                cursor.moveToFirst();
                                String imagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                                picked = BitmapFactory.decodeFile(imagePath);
                                cursor.close();
                                loadedOK = picked != null;
                            }
                        }

                        // The usage hint appears on the first successful pick of a fresh session,
                        // because isFirstUsage is set only when onCreate receives no saved state.
                        if(loadedOK) {
                            bitmap = picked;
                            if(isFirstUsage) {
                                isFirstUsage = false;
                                Toast.makeText(MainActivity.this, R.string.usage, Toast.LENGTH_LONG).show();
                            }
                            // The picked image is resized first, then inserted after the current
                            // version with style color and isEdit false.
                            adjustBitmapSize();
                            addImage(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only for PERMISSION_GRANTED.
     */
    private boolean checkPermission(String permission) {
        int result = ContextCompat.checkSelfPermission(this, permission);

        if(result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else
            return false;
    }

    /**
     * When the system reports that a rationale should be shown, this call only shows an
     * explanatory toast and does not open the permission dialog.
     */
    private void requestPermission(String permission) {
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            if(permission == Manifest.permission.READ_EXTERNAL_STORAGE)
                Toast.makeText(this, R.string.request_read_permission, Toast.LENGTH_LONG).show();
            if(permission == Manifest.permission.WRITE_EXTERNAL_STORAGE)
                Toast.makeText(this, R.string.request_write_permission, Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {permission}, PERMISSION_CODE);
        }
    }

    /**
     * A grant only re-shows the opening hint when it came from the open button; save and share
     * just wait for the next tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CODE) {
            if(grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                if(isResendingOpenAlert) {
                    Toast tt = Toast.makeText(this, R.string.openingMessage, Toast.LENGTH_LONG);
                    tt.setGravity(Gravity.CENTER, 0, 200);
                    tt.show();
                    isResendingOpenAlert = false;
                }
            }
        }
    }

    /**
     * Applies at most one halving or doubling to both sides, keyed on the longer side, so the
     * aspect ratio is kept up to integer rounding. Sizes from 1001 to 4000 inclusive are left
     * unchanged; exactly 1000 is doubled. Scaling runs with filtering off.
     */
    void adjustBitmapSize() {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int size = (height > width ? height : width);

        if(size > maxImageDimension || size <= minImageDimension) {
            int newHeight, newWidth;
            if(size > maxImageDimension) {
                newHeight = height/2;
                newWidth = width/2;
            } else {
                newHeight = height * 2;
                newWidth = width * 2;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth,newHeight,false);
        }
    }

    /**
     * Writes the current bitmap to a new temp file and inserts it directly after
     * currentImageIndex, which then points at it. Later versions are kept and shifted up, not
     * discarded. isNew is true for a picked image and false for the result of a gesture.
     */
    void addImage(boolean isNew) {
        // Nothing is added when the temp file cannot be written.
        String fileName = saveBitmapToTempFile(bitmap);
        if(fileName == null) return;
        // image stack is full?
        if(numberImages >= maxNumberImages) {
            // When the stack is full this evaluates to 1, so the oldest version is dropped. For
            // example, with 128 versions and current index 127, the stack drops to 127 versions
            // and the index becomes 126 before the insert below.
            int numberToDelete = numberImages -  maxNumberImages+ 1;
            // delete images from 0 ... numberToDelete
            for(int i=0; i<numberToDelete; i++) {
                deleteSavedTempImages(tempFileName[i]);
            }
            // shuffle up
            for(int i=numberToDelete; i<numberImages; i++) {
                tempFileName[i - numberToDelete] = tempFileName[i];
                displayStyle[i - numberToDelete] = displayStyle[i];
                isEdit[i - numberToDelete] = isEdit[i];
            }
            // The first numberToDelete slots are now overwritten and the tail is discarded by the
            // smaller count.
            numberImages -= numberToDelete;
            // the current image moved down with the others
            currentImageIndex = Math.max(currentImageIndex - numberToDelete, 0);
        }
        int currentDisplayStyle;
        // New images always start in color; an edit inherits the style of the version it was made
        // from.
        if(numberImages <= 0 || isNew)
            currentDisplayStyle = 0;    // color
        else currentDisplayStyle =  displayStyle[currentImageIndex];

        // add image by saving to a temp file
        currentImageIndex++;
        // For example, with 5 versions and current index 2, the index becomes 3, entries 3 and 4
        // move to 4 and 5, the new version lands in 3, and the count becomes 6.
        if(currentImageIndex < numberImages) {  // not top
            for(int i=numberImages-1; i>= currentImageIndex; i--) {
                tempFileName[i+1] = tempFileName[i];
                displayStyle[i+1] = displayStyle[i];
                isEdit[i+1] = isEdit[i];
            }
        }
        numberImages++;
        displayStyle[currentImageIndex] = currentDisplayStyle;
        // Edits are flagged, fresh picks are not.
        isEdit[currentImageIndex] = !isNew;
        // The written file's name fills the new slot.
        tempFileName [currentImageIndex] = fileName;
        refreshDisplay();
        setButtonVisibility();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        // Returns false so the event is not consumed while there is nothing to edit.
        if(numberImages <= 0) return false;

        switch (action & MotionEvent.ACTION_MASK) {
            // The mapping treats the bitmap as scaled uniformly to fit the view and centered in
            // it. For example, a 2000x1500 bitmap in a 1000x1000 view has ratios 2.0 > 1.5, so it
            // is width-limited: imageWidth 1000, imageScale 2.0, imageHeight 750.
            case MotionEvent.ACTION_DOWN:
                // image information
                imageViewWidth = imageView.getMeasuredWidth();
                imageViewHeight = imageView.getMeasuredHeight();
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
                if (((float) bitmapWidth / imageViewWidth) > ((float)bitmapHeight/imageViewHeight)) {
                    imageWidth = imageViewWidth;
                    imageScale = (float)bitmapWidth / imageViewWidth;
                    imageHeight = (int)(bitmapHeight/imageScale + 0.5);
                } else {
                    imageHeight = imageViewHeight;
                    imageScale = (float)bitmapHeight / imageViewHeight;
                    imageWidth = (int)(bitmapWidth / imageScale + 0.5);
                }

                int location[] = new int[2];
                imageView.getLocationInWindow(location);

                // Continuing the example, the horizontal margin is 0 and the vertical margin is
                // (1000-750)/2 = 125, added to the view's window location.
                imageX0 = location[0]+(imageViewWidth-imageWidth) / 2;
                imageY0 = location[1]+(imageViewHeight-imageHeight) / 2;
                imageX1 = imageX0 + imageWidth;
                imageY1 = imageY0 + imageHeight;

                // add touch history
                addToHistory(event.getPointerId(0), event.getX(0), event.getY(0), event.getPressure(0), imageX0, imageY0, imageScale);
                break;

            // Records the current position of every active pointer. Only current positions are
            // taken, not the batched historical samples.
            case MotionEvent.ACTION_MOVE:
                int pointerCount = event.getPointerCount();
                for(int p=0; p<pointerCount; p++)   // for each finger
                    addToHistory(event.getPointerId(p), event.getX(p),event.getY(p), event.getPressure(p), imageX0, imageY0, imageScale);
                break;

            // A gesture becomes a new version only when renderEffect found usable points. The
            // history is cleared in either case so the next gesture starts empty.
            case MotionEvent.ACTION_UP:
                if(renderEffect()) {
                    addImage(false);
                }
                numberTouches = 0;
                for(int i=0; i<maxNumberTouches; i++)
                    historyCount[i] = 0;
                break;

            // Records the first point of a finger that joins an ongoing gesture. Lifting one
            // finger early is not handled, so its points stay until the last finger lifts.
            case MotionEvent.ACTION_POINTER_DOWN:
                int pointerIndex = event.getActionIndex();
                addToHistory(event.getPointerId(pointerIndex), event.getX(pointerIndex),event.getY(pointerIndex), event.getPressure(pointerIndex), imageX0, imageY0, imageScale);
                break;
        }

        return true;
    }

    /**
     * Converts a window point to bitmap pixels as (x - x0) * scale. For example, x = 600 with x0 =
     * 100 and scale 2 gives 1000. Points outside the drawn rectangle become negative or too large
     * and are filtered out in renderEffect. Pointer IDs of 10 or more are ignored.
     */
    void addToHistory(int pointerID, float x, float y, float pressure, float x0, float y0, float scale) {

        if(pointerID >= maxNumberTouches) return;
        // A finger is counted on its first recorded point; once its row holds maxHistoryCount
        // points further points are ignored but the finger stays counted.
        if(historyCount[pointerID] == 0) numberTouches++;
        if(historyCount[pointerID] == maxHistoryCount)    return;

        touches[pointerID][historyCount[pointerID]].x = (x-x0)*scale;
        touches[pointerID][historyCount[pointerID]].y = (y-y0)*scale;

        historyCount[pointerID]++;
    }

    /**
     * Euclidean distance, used for the squeeze radii.
     */
    float calculateDis(float x1, float y1, float x2, float y2) {
        float dx = x2-x1, dy = y2-y1;
        return (float)Math.sqrt(dx*dx + dy*dy);
    }

    /**
     * Fingers are looked up by pointer IDs 0 through numberTouches-1. The finger with the most
     * in-bounds points drives the effect, and on ties the lower ID wins. It returns false, leaving
     * the bitmap untouched, when no finger has a point inside the bitmap.
     */
    protected boolean renderEffect() {
        int [] numberPoints = new int[numberTouches];
        int maxNumberPoints = 0;
        int fingerIDWithMaxPoints = 0;

        for(int i=0; i<numberTouches; i++) {    // each finger
            numberPoints[i] = 0;
            for(int j=0; j<historyCount[i]; j++) {
                int x = (int)touches[i][j].x;
                int y = (int)touches[i][j].y;

                if(x >= 0 && x<bitmapWidth && y>=0 && y<bitmapHeight)
                    numberPoints[i]++;
            }

            if (numberPoints[i] > maxNumberPoints) {
                maxNumberPoints = numberPoints[i];
                fingerIDWithMaxPoints = i;
            }
        }  // one finger

        if(maxNumberPoints == 0) return false;

        // check if there are two fingers moving at opposite directions
        boolean isSqueezed = false;
        int [] xPoints= new int [maxNumberPoints];
        int [] yPoints =  new int [maxNumberPoints];

        // Packs the chosen finger's in-bounds points in recorded order; exactly maxNumberPoints of
        // them fill the arrays.
        int j = 0;
        for(int k=0; k<historyCount[fingerIDWithMaxPoints]; k++)   {
            int x = (int)touches[fingerIDWithMaxPoints][k].x;
            int y = (int)touches[fingerIDWithMaxPoints][k].y;
            if(x >= 0 && x<bitmapWidth && y>=0 && y<bitmapHeight) {
                xPoints[j] = x;
                yPoints[j] = y;
                j++;
            }
        }

        // A squeeze needs a second finger with in-bounds points, again the one with the most.
        if(numberTouches >= 2) {
            int fingerID2WithMaxPoints  = 0, maxNumberPoints2 = 0;
            for(int i=0; i<numberTouches; i++) {    // each finger
                if(i == fingerIDWithMaxPoints) continue;
                if (numberPoints[i] > maxNumberPoints2) {
                    maxNumberPoints2 = numberPoints[i];
                    fingerID2WithMaxPoints = i;
                }
            }

            if(maxNumberPoints2 > 0) {
                int [] xPoints2= new int [maxNumberPoints2];
                int [] yPoints2 =  new int [maxNumberPoints2];

                j = 0;
                for(int k=0; k<historyCount[fingerID2WithMaxPoints]; k++)   {
                    int x = (int)touches[fingerID2WithMaxPoints][k].x;
                    int y = (int)touches[fingerID2WithMaxPoints][k].y;
                    if(x >= 0 && x<bitmapWidth && y>=0 && y<bitmapHeight) {
                        xPoints2[j] = x;
                        yPoints2[j] = y;
                        j++;
                    }
                }

                // test if finger move opposite directions
                float dx1 = xPoints[maxNumberPoints-1] - xPoints[0];
                float dy1 = yPoints[maxNumberPoints-1] - yPoints[0];
                float dx2 = xPoints2[maxNumberPoints2-1] - xPoints2[0];
                float dy2 = yPoints2[maxNumberPoints2-1] - yPoints2[0];

                if(dx1*dx2 + dy1*dy2 <= 0) { // opposite directions
                    // in-radius and out-radius
                    float cx = (xPoints[maxNumberPoints-1] + xPoints2[maxNumberPoints2-1]) * 0.5f;
                    float cy = (yPoints[maxNumberPoints-1] + yPoints2[maxNumberPoints2-1]) * 0.5f;

                    // Average distance from the center to the end points; 200 in the example.
                    int inRadius = (int) ((calculateDis(cx, cy, xPoints[maxNumberPoints-1], yPoints[maxNumberPoints-1]) + calculateDis(cx, cy, xPoints2[maxNumberPoints2-1], yPoints2[maxNumberPoints2-1])) * 0.5);

                    // Average distance from the center to the start points; 400 in the example.
                    // Fingers moving toward each other give outRadius > inRadius, and fingers
                    // moving apart give the reverse.
                    int outRadius = (int) ((calculateDis(cx, cy, xPoints[0], yPoints[0]) + calculateDis(cx, cy, xPoints2[0], yPoints2[0])) * 0.5);
                    // A zero radius, such as from two fingers ending on the same pixel, falls
                    // through to the move effect.
                    if(inRadius > 0 && outRadius > 0) {
                        // squeeze
                        byte[] pixelArray = convertBitmapToByteArrayUncompressed(bitmap);
                        processSqueeze(pixelArray, bitmapWidth, bitmapHeight,(int)cx, (int)cy, inRadius, outRadius);
                        ByteBuffer buffer = ByteBuffer.wrap(pixelArray);
                        bitmap.copyPixelsFromBuffer(buffer);
                        isSqueezed = true;
                    }
                }
            }
        }

        // Without a squeeze, the strongest finger's path drives the move effect with pressure
        // fixed at 1.
        if(!isSqueezed) {
            byte[] pixelArray = convertBitmapToByteArrayUncompressed(bitmap);
            processMove(pixelArray, bitmapWidth, bitmapHeight, xPoints, yPoints, maxNumberPoints, 1);
            ByteBuffer buffer = ByteBuffer.wrap(pixelArray);
            bitmap.copyPixelsFromBuffer(buffer);
        }

        // True whenever at least one in-bounds point existed, so onTouchEvent stores the modified
        // bitmap as a new version.
        return true;
    }
}
