/*
 * Activity that gets a photo from the camera or the gallery, lets the user crop it, and returns
 * the crop to the caller. The photo is decoded on a background thread and shown through
 * BitmapDisplayRunnable. Request code 2 marks a camera result and request code 1 marks a gallery
 * result. The OK button works in two steps. While it reads "Crop", a press crops the image, shows
 * a circular preview and stores JPEG bytes. Any later press places those bytes on the application
 * object, sets RESULT_OK and finishes. mCurrentPhotoPath survives activity recreation through the
 * saved instance state, so a camera result can still find its file.
 */
package com.selsadex.xtremum.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.model.AppUtils;
import com.selsadex.model.FileCache;
import com.selsadex.xtremum.R;
import com.xtrimgcropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CircularImageCropperActivity extends Activity {

    int screenWidth,screenHeight;
    private Context appContext;
    private FileCache mediaRepository;
    public CropImageView cropView;
    /**
     * Rectangular crop result, set on the first successful OK press; the stored JPEG bytes are
     * encoded from it, not from the circular preview.
     */
    Bitmap croppedBitmap;
    ImageView croppedView,placeholderView;
    Button cancelButton,okButton;
    LinearLayout previewLayout;
    ProgressBar progressBar;
    private RelativeLayout scrollLayout;

    /**
     * Absolute path of the temp file that the camera app writes to. It is set by createImageFile,
     * read when request code 2 returns, and saved and restored across recreation.
     */
    String mCurrentPhotoPath=null;
    /**
     * Stays null until a crop succeeds, so a confirm press without a crop finishes without setting
     * a result, which leaves the default RESULT_CANCELED.
     */
    byte[] croppedBytes=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init();
        setContentView(R.layout.activity_circularimagecropper);
        // get the dimension parameter at here
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        appContext = getApplicationContext();
        mediaRepository = FileCache.getInstance(appContext);
        // Initialize components of the app
        cropView = (CropImageView) findViewById(R.id.CropImageView);
        croppedView = (ImageView) findViewById(R.id.croppedImageView);
        placeholderView=(ImageView) findViewById(R.id.placeHolderImageView);
        cancelButton=(Button) findViewById(R.id.ButtonCancel);
        okButton=(Button) findViewById(R.id.ButtonCropOK);
        previewLayout=(LinearLayout) findViewById(R.id.lnrPreview);
        progressBar=(ProgressBar)findViewById(R.id.pbLoading);
        scrollLayout=(RelativeLayout)findViewById(R.id.scrollview);

        if(croppedBitmap==null){
            croppedView.setVisibility(View.INVISIBLE);
        }

        //set listeners
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cropView.setFixedAspectRatio(false);
        // square aspect ratio for the crop overlay
        cropView.aspectRatioX = 10;
        // The ratio is kept both on the view and on its overlay, so each value is assigned in two
        // places and both must change together.
        cropView.cropOverlayView.setAspectRatioX(cropView.aspectRatioX);
        cropView.aspectRatioY = 10;
        cropView.cropOverlayView.setAspectRatioY(cropView.aspectRatioY);

        // With no extras at all, the source defaults to the camera; any "option" value other than
        // "Camera" opens the gallery picker.
        Bundle extras = getIntent().getExtras();
        String value1 = "Camera";//No I18N
        if (extras != null) {
            value1 = extras.getString("option");//No I18N
        }

        // A picker or camera app is launched only on a fresh start. After recreation, the pending
        // result is still delivered to onActivityResult, so launching again would start a second
        // capture.
        if (savedInstanceState == null && value1.equals("Camera")) {//No I18N

            launchCamera(this);
        } else if (savedInstanceState == null) {//No I18N
            // Invoke file explorer
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // Request code 1 tells onActivityResult that the result comes from the gallery.
            startActivityForResult(Intent.createChooser(intent,
                    "Select image to crop"), 1);
        }
        // The preview stays hidden until a crop succeeds on the first OK press.
        croppedView.setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // get the cropped bitmap from cropping component
                if(okButton.getText().toString().equals("Crop")) {
                    if (cropView.getImageBitmap() != null) {
                        croppedBitmap = cropView.getCroppedImage();
                        if (croppedBitmap != null) {

                            previewLayout.setVisibility(View.VISIBLE);
                            cancelButton.setVisibility(View.VISIBLE);
                            cancelButton.setText("Cancel");
                            okButton.setText("OK");
                            cropView.setVisibility(View.GONE);
                            // The preview uses the circular crop, but the stored bytes come from
                            // the rectangular croppedBitmap.
                            croppedView.setImageBitmap(cropView.getCroppedCircleImage());
                            croppedView.setVisibility(View.VISIBLE);
                            placeholderView.setVisibility(View.INVISIBLE);

                            try {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // Quality 100 keeps the JPEG as close to the crop as the format
                                // allows; the bytes are kept for the confirm press.
                                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                croppedBytes=stream.toByteArray();
                            } catch (Exception e) {
                                Logger.error("TAG", e.getMessage().toString());//No I18N
                            }


                            } else {
                            Toast.makeText(getApplicationContext(), "Please crop correct part of image", Toast.LENGTH_LONG).show();//No I18N
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "Please capture image first", Toast.LENGTH_LONG).show();//No I18N
                        }

                }else{

                    if(croppedBytes!=null) {
                        ((CoreSystemContext)appContext).imageBytes = croppedBytes;
                        setResult(Activity.RESULT_OK);
                    }

                    finish();
                }
            }
        });
    }

        /**
         * Accepts an Activity or a Fragment, takes a Context from it, and starts the capture from
         * that same instance with request code 2. Nothing starts if no camera app resolves or the
         * temp file cannot be created; a file failure also shows a toast.
         */
        private void launchCamera(Object instance) {
        File photoFile = null;
        Context _mContext=null;

        if (instance instanceof Activity) {
            _mContext = ((Activity) instance).getApplicationContext();
        } else if (instance instanceof Fragment) {
            _mContext = ((Fragment) instance).getContext();
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
           // resolveActivity returns null when no installed app can handle the capture intent.
           if (takePictureIntent.resolveActivity(_mContext.getPackageManager()) != null) {

            try {
                photoFile = createImageFile(_mContext);
            } catch (IOException ex) {
                Toast.makeText(_mContext, "Unable to create image file", Toast.LENGTH_LONG).show();//No I18N
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus ".fileProvider" and must match a
                // FileProvider declared for this package, or getUriForFile fails.
                Uri photoURI = FileProvider.getUriForFile(_mContext,
                        _mContext.getPackageName() + ".fileProvider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Every app that can handle the intent is granted read and write access to the
                // content URI, so whichever camera app the user picks can write the photo.
                List<ResolveInfo> resInfoList = _mContext.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    _mContext.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                if (instance instanceof Activity) {
                    ((Activity) instance).startActivityForResult(takePictureIntent, 2);
                } else if (instance instanceof Fragment) {
                    ((Fragment) instance).startActivityForResult(takePictureIntent, 2);
                }
            }
        }
    }

    private File createImageFile(Context mContext) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());//No I18N
        String imageFileName = "JPEG_" + timeStamp + "_";//No I18N
        // The file lives in the app's own external pictures directory.
        File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */     //No I18N
                ".jpg",         /* suffix */      //No I18N
                storageDir      /* directory */
        );

        // Recording the path here is what lets onActivityResult find the photo later.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Handles pictures (fresh and from gallery)
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {

        // Any non-OK result, such as the user cancelling the camera or picker, closes the cropper.
        if (resultCode == RESULT_OK) {
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Decoding and file reading run off the UI thread, and every view update goes back
            // through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap originBitmap = null;
                    String imageUrl=null;
                    if (requestCode == 2) {//No I18N
                        imageUrl = mCurrentPhotoPath;
                        // Camera
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imageUrl, options);
                        options.inJustDecodeBounds = false;
                        // inSampleSize 2 halves each dimension, so a 4000x3000 photo decodes to
                        // 2000x1500, a quarter of the pixels.
                        int scale = 2;
                        options.inSampleSize = scale;
                        options.inPurgeable = true;
                        originBitmap = BitmapFactory.decodeFile(imageUrl, options);
                        // A failed decode shows a toast and finishes on the UI thread, and the
                        // return stops the background work.
                        if (originBitmap == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Unable to read captured image", Toast.LENGTH_LONG).show();//No I18N
                                    finish();
                                }
                            });
                            return;
                        }
                        // Orientation is corrected before the file is deleted, because the EXIF
                        // data is read from that file.
                        originBitmap = correctOrientation(originBitmap, imageUrl);
                        // Once decoded, the temp photo file is removed and only the in-memory
                        // bitmap remains.
                        new File(imageUrl).delete();
                        runOnUiThread(new BitmapDisplayRunnable(CircularImageCropperActivity.this, originBitmap));
                    } else if (requestCode == 1) {//No I18N
                        // Gallery images are read as bytes through FileCache from the content URI
                        // and decoded without any down-sampling.
                        final Uri imageUri = data.getData();
                        byte[] imageArray = mediaRepository.readBytes(imageUri);
                        Bitmap bm = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
                        runOnUiThread(new BitmapDisplayRunnable(CircularImageCropperActivity.this, bm));
                    }
                }
            }).start();
        } else {
                finish();
        }
    }
    /**
     * Rotates a bitmap to match the EXIF orientation tag of the file at filePath. Only the 90, 180
     * and 270 rotation tags change the angle. Any other tag, or an IOException while reading,
     * leaves the angle at 0. For example, ORIENTATION_ROTATE_90 rotates by 90 degrees and swaps
     * the sides, so 2000x1500 becomes 1500x2000.
     */
    public static Bitmap correctOrientation(Bitmap originBitmap, String filePath) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;//No I18N
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;//No I18N
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;//No I18N
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        // The filter flag smooths pixels while the bitmap is rotated.
        originBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
        return originBitmap;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring the path lets a camera result that arrives after recreation still locate the
        // captured file.
        mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");//No I18N
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Without this, a recreated activity would lose the path to the photo the camera is
        // writing.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);//No I18N
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

}
