package com.rentevio.remote;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.rentevio.common.util.PasswordEncoder;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;

public class CaptureActivityAnyOrientation extends CaptureActivity {
	/**
	 * 拍照返回的图片文件
	 */
    public static Uri startCamera(Activity activity, int requestCode){
    	File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);  
        if( null == dir){
        	return null;
        }
        
        // If mkdirs fails, the call ends with null before any intent is built.
        if(!dir.isDirectory()){
        	if(!dir.mkdirs()){
        		return null;
        	}
        }
        
        // Nothing is written here; the file becomes the capture target only through EXTRA_OUTPUT
        // below.
        File tempPhotoFile = new File(dir, PasswordEncoder.newFileName("Photo_") + ".jpg");
        Uri imageUri = null;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
        // Above API 23 the camera gets a FileProvider content Uri under the authority packageName
        // + ".fileprovider", with read permission granted. That authority must match a provider
        // the app declares, or getUriForFile throws. At API 23 and below a plain file Uri is
        // passed.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
        	 imageUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName()+".fileprovider", tempPhotoFile);
        	  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else{
        	 imageUri = Uri.fromFile(tempPhotoFile);
        }
        // Only ActivityNotFoundException is caught; it is logged and the method falls through to
        // return null.
        try {
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			activity.startActivityForResult(intent, requestCode);
			return Uri.fromFile(tempPhotoFile);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
        return null;
    }
    
    /**
     * Fragment 打开相机拍摄照片
     * @param fragment v4包 Fragment
     * @param requestCode 打开相机请求码
     */
    public static Uri startCamera(Fragment fragment, int requestCode){
    	File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);  
        if( null == dir){
        	return null;
        }
        
        if(!dir.isDirectory()){
        	if(!dir.mkdirs()){
        		return null;
        	}
        }
        
        File tempPhotoFile = new File(dir, PasswordEncoder.newFileName("Photo_") + ".jpg");
        Uri imageUri = null;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
        	 // Same steps as the Activity version, but the FileProvider Uri is built from the
        	 // fragment's context, and the result comes back to the fragment's onActivityResult.
        	 Context context = fragment.getContext();
        	 imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+".fileprovider", tempPhotoFile);
        	  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else{
        	 imageUri = Uri.fromFile(tempPhotoFile);
        }
        try {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			fragment.startActivityForResult(intent, requestCode);
			return Uri.fromFile(tempPhotoFile);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
        return null;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, so the orientation is in place before the scanner's own
        // setup runs.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}
