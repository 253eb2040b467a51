/*
 * Lets the user set a display name and a round avatar image, keeping both in ProfilePrefs and in a
 * Firestore profiles collection. Saving the name writes the whole ProfilePrefs map: it overwrites
 * the known document when a profile id is stored, or adds a new document and keeps its generated
 * id. Picking an avatar runs through a storage permission check, the system content picker, a size
 * check below 500 KB and the cropper, then an upload to Firebase Storage whose download URL is
 * saved. The upload outcome comes back as a local broadcast, which the receiver registered in
 * onStart and removed in onStop turns into dismissing the shared progress dialog and showing a
 * toast. The name field stays locked until two whole days have passed since the stored last
 * update.
 */
package com.pelridex.albums.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.UploadTask;
import com.pelridex.albums.CommentsActivity;
import com.pelridex.albums.R;
import com.pelridex.albums.db.ImageUsesTransaction;
import com.pelridex.albums.util.AnalyticsTracker;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.GlideRequestBuilder;
import com.pelridex.albums.util.GlideRequestManager;
import com.pelridex.albums.util.ProfilePrefs;
import com.pelridex.albums.util.ToastUtil;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ProfileFragment extends Fragment {
    /**
     * Built anew in every onStart and unregistered in onStop, so upload results are only handled
     * while the fragment is started.
     */
    private BroadcastReceiver updateReceiver;

    /**
     * Bitmap request with a gray placeholder, built once in onCreate and reused by loadLogo for
     * every avatar load.
     */
    GlideRequestBuilder<Bitmap> requestBuilder;
    EditText userName;
    CircleImageView userLogo;
    /**
     * Starts disabled. It is enabled by any edit of the name or by a successful avatar upload.
     */
    Button okButton;
    /**
     * Created lazily by showProgress and then reused; the save and upload completion paths dismiss
     * this one instance.
     */
    AlertDialog progressDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recorded once per fragment creation, not each time the view is rebuilt.
        AnalyticsTracker.trackScreen("PROFILE");

        // The cast exposes the app's typed request builder; the gray placeholder shows until the
        // stored logo bitmap arrives.
        requestBuilder = ((GlideRequestManager) Glide.with(this)).asBitmap().
                placeholder(new ColorDrawable(Color.GRAY));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);
        // Prompts a user with no stored profile to register.
        if(!ProfilePrefs.isProfileSet() && isAttached())
            ToastUtil.showDefaultToast(getString(R.string.register));

        userLogo = view.findViewById(R.id.user_logo);
        userName = view.findViewById(R.id.user_name);
        // Needs userLogo found just above and requestBuilder from onCreate.
        loadLogo();

        userName.setText(ProfilePrefs.getProfileName());
        // The initial setText runs before this listener is added, so filling in the stored name
        // does not enable the button. Later edits come after onCreateView returns, by which time
        // okButton is assigned.
        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(isAttached() && getContext() != null){
                    // Any change enables saving, even one that empties the field; an empty name is
                    // rejected on click instead.
                    okButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.send_btn));
                    okButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        okButton = view.findViewById(R.id.ok_btn);
        // Disabled at first, so there is nothing to save until the name is edited or a new avatar
        // uploads.
        if(isAttached() && getContext() != null){
            okButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.send_btn_disabled));
            okButton.setEnabled(false);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty string is rejected; a name of spaces passes this check.
                if(userName.getText().toString().isEmpty()){
                    ToastUtil.showNormalToast(getString(R.string.register));
                    return;
                }
                userName.getText();
                // Stored locally before the network write so that toMap includes it; it stays
                // stored even if the write fails.
                ProfilePrefs.setProfileName(userName.getText().toString());
                showProgress(getString(R.string.please_wait_create_profile));
                // With a stored id, set() replaces the whole document with the map. Otherwise
                // add() creates a document with a generated id.
                if(ProfilePrefs.isProfileSet()){

                    ImageUsesTransaction.profilesCollection()
                            .document(ProfilePrefs.getProfileId())
                            .set(ProfilePrefs.toMap())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    AppLogger.log("Profile Updated");
                                    // Dismissing a dialog whose window is already gone can throw,
                                    // hence both the attachment check and the try.
                                    if(isAttached()) {
                                        try {
                                            if (progressDialog != null)
                                                progressDialog.dismiss();
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                    // Assumes the host activity is CommentsActivity and asks it to
                                    // refresh after the saved profile.
                                    if(getActivity() != null && isAttached())
                                        ((CommentsActivity)getActivity()).refresh();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    if(isAttached()) {
                                        try {
                                            if (progressDialog != null)
                                                progressDialog.dismiss();
                                        }catch (Exception ex){
                                            ex.printStackTrace();
                                        }
                                        ToastUtil.showNormalToast(getString(R.string.try_again_later));
                                    }
                                    // Logged whether or not the fragment is still attached.
                                    AppLogger.log("Error adding document", e);

                                }
                            });

                }

                else {
                    ImageUsesTransaction.profilesCollection()
                            .add(ProfilePrefs.toMap())
                            .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                @Override
                                public void onSuccess(DocumentReference documentReference) {
                                    if (isAttached()) {
                                        try {
                                            if (progressDialog != null)
                                                progressDialog.dismiss();
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                    AppLogger.log("DocumentSnapshot written with ID: " + documentReference.getId());
                                    // The id is kept only on success, so the next save takes the
                                    // set() branch on this document. After a failed add no id is
                                    // stored, and a later save adds again.
                                    ProfilePrefs.setProfileId(documentReference.getId());
                                    if(getActivity() != null && isAttached())
                                        ((CommentsActivity)getActivity()).refresh();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Unlike the other completion paths, this dismissal is not
                                    // gated on isAttached; the try still guards it.
                                    try {
                                        if (progressDialog != null)
                                            progressDialog.dismiss();
                                    }catch (Exception ek){
                                        ek.printStackTrace();
                                    }
                                    if(isAttached()) {
                                        ToastUtil.showNormalToast(getString(R.string.try_again_later));
                                    }
                                    AppLogger.log("Error adding document", e);
                                }
                            });

                }
            }
        });

        view.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards taps to the avatar so both views start the same picking flow.
                userLogo.performClick();
            }
        });
        userLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both read and write access must be granted before the picker opens. Otherwise
                // both are requested, and the result returns to onRequestPermissionsResult under
                // 10213.
                int writePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int readPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                if(writePermission == PackageManager.PERMISSION_GRANTED
                        && readPermission == PackageManager.PERMISSION_GRANTED ) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    // Request code 31 is matched in onActivityResult.
                    startActivityForResult(intent, 31);

                }else {
                    try {
                        // Runtime permission requests only exist from API 23 (M) on.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                    10213);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        // The rename lock only applies once a profile exists.
        if(ProfilePrefs.isProfileSet()) {
            //check if at least 2 days since last change
            long diff = Timestamp.now().toDate().getTime()
                    - ProfilePrefs.getLastUpdate().toDate().getTime();
            // Integer division floors the day count: a difference of 47 hours gives 1 and keeps
            // the field disabled, while 48 hours gives 2 and enables it.
            long days = (diff / (1000 * 60 * 60 * 24));
            AppLogger.log("isTimeToUpdateName Days", days);
            userName.setEnabled(days >= 2);
        }

        return view;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results follow the requested order, write then read. On success, re-clicking the avatar
        // repeats the permission check and opens the picker.
        if(requestCode == 10213) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                userLogo.performClick();
            } else
                ToastUtil.showNormalToast(getString(R.string.permission_error));
        }
    }

    boolean isAttached(){
        // True when there is a context and its activity is not finishing; the cast assumes the
        // context is an Activity. The async callbacks check it before touching UI or resources.
        return getContext() != null && !((Activity) getContext()).isFinishing();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 31 : {
                // Acts only on a picker that returned OK while the fragment is still attached.
                if (resultCode == Activity.RESULT_OK && isAttached()) {
                    Uri selectedImage = data.getData();
                    if(selectedImage != null) {

                        Cursor returnCursor =
                                getActivity().getContentResolver().query(selectedImage, null, null, null, null);
                        // When the provider gives no cursor, the selection is dropped without a
                        // message.
                        if(returnCursor == null)
                            return;
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        // No row or no size column gives an unknown size, counted as 0.
                        long fileSize = returnCursor.moveToFirst() && sizeIndex >= 0 ? returnCursor.getLong(sizeIndex) : 0;
                        returnCursor.close();

                        // size in KB; images of 500 KB or more are rejected
                        fileSize/=1024;
                        // Worked example: 512000 bytes becomes 500 and is rejected, while 511999
                        // bytes becomes 499 and is accepted; an unknown size of 0 always passes.
                        if(fileSize < 500) {
                            // Passing this fragment to start() delivers the crop result to this
                            // fragment's onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                            if (isAttached())
                                CropImage.activity(selectedImage).
                                        setCropMenuCropButtonTitle(getString(R.string.use_image)).
                                        start(getContext(), this);
                        }else {
                            AppLogger.log("File size", fileSize);
                            ToastUtil.showNormalToast(getString(R.string.image_is_big));
                        }
                    }
                }
                break;
            }

            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE : {
                // Parsed before the result code is checked because the error branch needs it too.
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {

                    Uri resultUri = result.getUri();
                    // Shows the cropped image at once as a preview. If the upload fails, the
                    // receiver reloads the stored logo over it.
                    userLogo.setImageURI(resultUri);
                    final String logoUrl = resultUri.toString();
                    showProgress(getString(R.string.please_wait_create_profile));

                    FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
                    // The storage object name is the user's id and the current time, formatted with
                    // a fixed US locale so the digits do not depend on the device locale.
                    final StorageReference storageRef =
                            firebaseStorage.getReference().child("profiles/$.jpg"
                                    .replace("$", AppPrefs.getAndroidId() + "_" +
                                            new SimpleDateFormat("MMhhssddmm", Locale.US).
                                                    format(new Date())));

                    // Uploads the cropped local file to the reference named above.
                    StorageTask<UploadTask.TaskSnapshot> uploadTask =
                            storageRef.putFile(Uri.parse(logoUrl));

                    // The download URL is requested whether or not the upload succeeded, so the
                    // final listener's success depends on getting a URL.
                    uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) {
                            if (!task.isSuccessful())
                                AppLogger.log("Upload Error", task.getException());

                            return storageRef.getDownloadUrl();
                        }
                    }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(Task<Uri> task) {
                            Intent intent = new Intent();
                            if (task.isSuccessful()) {
                                // The URL is stored locally even without a profile document, so
                                // the next save from the button sends it inside toMap.
                                ProfilePrefs.setProfileLogo(task.getResult().toString());
                                intent.setAction("ACTION_PROFILE_UPDATE_SUCCEED");
                                // With an existing document only USER_LOGO is updated. Failures
                                // here are only logged; the success broadcast is already set.
                                if(ProfilePrefs.isProfileSet()){
                                    ImageUsesTransaction.profilesCollection()
                                            .document(ProfilePrefs.getProfileId())
                                            .update("USER_LOGO", ProfilePrefs.getProfileLogo())
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    AppLogger.log("Profile Image Updated");
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    AppLogger.log("Error adding document", e);
                                                }
                                            });

                                }

                            } else
                                intent.setAction("ACTION_PROFILE_UPDATE_FAIL");
                            // Sent only while attached. The receiver exists only between onStart
                            // and onStop, so a result arriving outside that window is not turned
                            // into a dialog dismissal or toast.
                            if (isAttached())
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        }
                    });

                    // Logs the local cropped URI.
                    AppLogger.log(resultUri.toString());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
                    ToastUtil.showNormalToast(result.getError().getMessage());
                break;
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // A fresh receiver is created each start to match the unregister in onStop.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //broadcast receiver on image upload event
                if(intent.getAction().equals("ACTION_PROFILE_UPDATE_FAIL")){
                    // On failure, dismiss the dialog, tell the user, and reload the stored logo in
                    // place of the cropped preview.
                    try{
                        if(isAttached()) {
                            try {
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            ToastUtil.showNormalToast(getString(R.string.upload_image_fail));
                            loadLogo();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // Returns early so the success branch is never evaluated for a failure intent.
                    return;
                }else if(intent.getAction().equals("ACTION_PROFILE_UPDATE_SUCCEED")){
                    if(isAttached()) {
                        try {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // A successful upload lets the user save the profile, which sends the new
                        // logo URL with the rest of the map.
                        if(isAttached() && getContext() != null){
                            okButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.send_btn));
                            okButton.setEnabled(true);
                        }
                        ToastUtil.showDefaultToast(getString(R.string.upload_image_succeed));
                    }
                }

            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PROFILE_UPDATE_SUCCEED");
        intentFilter.addAction("ACTION_PROFILE_UPDATE_FAIL");
        // Registered against the activity. onStop unregisters it with the same manager.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, intentFilter);
    }

    private void showProgress(String progressText){
        if(!isAttached())
            return;

        // Built once per fragment. Later calls re-show the same dialog and replace its text.
        if(progressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_ThemeDark_Dialog_Alert);
            builder.setView(R.layout.dialog_download_progress);
            progressDialog = builder.create();
        }

        progressDialog.show();
        // Looked up after show() because the dialog's content view is only created when it is
        // first shown.
        TextView textView = progressDialog.findViewById(R.id.progress_text);
        if(textView != null) {
            textView.setText(progressText);
            // The font is loaded from assets on every call.
            textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/font2.otf"));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStop() {
        // Unregisters the receiver that onStart registered, guarded against a fragment that has no
        // activity.
        if(getActivity() != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        super.onStop();
    }

    final void loadLogo(){
        // Loads the stored logo URL into the avatar through the shared builder, showing the gray
        // placeholder until it arrives.
        requestBuilder.load(ProfilePrefs.getProfileLogo()).into(userLogo);
    }
}
