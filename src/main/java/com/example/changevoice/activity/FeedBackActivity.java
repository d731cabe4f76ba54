/*
 * Builds the feedback screen: a text box with a live character count, a horizontal strip of
 * attached images, and a submit button that shows a toast and closes. Images are added through a
 * bottom popup opened from the adapter's add tile, which asks PermissionX for permissions and then
 * launches either the gallery picker or the camera. onActivityResult decodes the chosen or
 * captured picture, halves its size and appends it to the bitmaps list shared with UploadAdapter.
 * The camera path targets the file named in photoPath, which is saved and restored with the
 * instance state.
 */
package com.example.changevoice.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.PermissionBuilder;
import com.example.changevoice.UploadRecycleItemDecoration;
import com.example.changevoice.adapter.UploadAdapter;
import com.example.changevoice.util2.LogUtil;
import com.example.changevoice.util2.MediaPathResolver;
import com.example.changevoice.util2.ToastUtil;
import com.qwert.cn.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedBackActivity extends BaseStatusBarActivity implements View.OnClickListener, UploadAdapter.UploadActionListener {
    private ImageView backButton;
    private RecyclerView uploadList;
    private TextView contentTitle;
    private EditText contentEdit;
    private TextView currentNum;
    private TextView submitButton;
    /**
     * UploadAdapter holds this same list by reference, so each change made here must be followed
     * by a notify call on that adapter.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    private UploadAdapter uploadAdapter;

    /**
     * Must run before initData and initListeners, because both use the adapter and the views set
     * up here.
     */
    @Override
    public final void initViews() {
        backButton = findViewById(R.id.iv_back);
        uploadList = findViewById(R.id.rv_upload);
        contentTitle = findViewById(R.id.tv_content);
        contentEdit = findViewById(R.id.edit_content);
        currentNum = findViewById(R.id.tv_current_num);
        submitButton = findViewById(R.id.submit);

        //初始化图片列表数据
        uploadAdapter = new UploadAdapter(this, bitmaps, this);

        // The decoration reads the adapter's item count when it computes offsets. Because the
        // layout is horizontal, its right gaps separate the images side by side.
        uploadList.addItemDecoration(new UploadRecycleItemDecoration(getApplicationContext()));
        uploadList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        uploadList.setAdapter(uploadAdapter);
    }

    @Override
    public final void initData() {
        contentTitle.setText(R.string.feedback);
        // The list starts empty, so this first draw shows only the add tile.
        uploadAdapter.notifyDataSetChanged();
    }

    @Override
    protected final void initListeners() {
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Counts the characters of the whole current text on every change, deletions
                // included. The count is shown as is, with no upper limit applied here.
                currentNum.setText(String.valueOf(charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back and submit views are registered with this listener, so any other id is
        // ignored.
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.submit) {
            ToastUtil.showToast("点击了提交", getApplicationContext());
            finish();
        }
    }

    @Override
    public final void onDelete(int position) {
        // position comes from the delete icon's bind. A full rebind afterwards gives the remaining
        // tiles their new positions.
        bitmaps.remove(position);
        uploadAdapter.notifyDataSetChanged();
    }

    /**
     * These two codes tell the camera result from the gallery result in onActivityResult, and they
     * also pick the branch inside the permission callbacks.
     */
    int cameraRequestCode = 0;
    int albumRequestCode = 1;
    /**
     * Set just before the camera is launched and read when its result arrives, kept in the saved
     * state in case this screen is recreated meanwhile.
     */
    String photoPath;
    /**
     * Set only on the path for systems below Android 7.0 (API 24), where the camera receives a
     * file Uri.
     */
    Intent cameraIntent; //Camera

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // photoPath may still be null if no photo has been started. The bundle keeps that null as
        // is.
        outState.putString("photoPath", photoPath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoPath = savedInstanceState.getString("photoPath");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results fall through with no change, so backing out of the camera or
        // the gallery adds nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == cameraRequestCode) {
                try {
                    // The captured image is read back from photoPath, the path chosen before the
                    // camera was launched. A missing file raises FileNotFoundException, which is
                    // an IOException and is only logged.
                    FileInputStream photoStream = new FileInputStream(photoPath);
                    Bitmap orginalBitmap = BitmapFactory.decodeStream(photoStream);
                    photoStream.close();
                    // The full-size bitmap is kept only long enough to make the half-size copy
                    // that goes into the list.
                    Bitmap bitmap = compressBitmap(orginalBitmap);
                    bitmaps.add(bitmap);
                    // Refreshes the strip so the new image appears before the add tile, which
                    // stays last.
                    uploadAdapter.notifyDataSetChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == albumRequestCode) {
                //判断手机系统版本
                try {
                    // The gallery picker returns the chosen image's Uri as the result data.
                    Uri imageUri = intent.getData();
                    String imagePath = null;
                    // KITKAT is API 19 (Android 4.4). From that version on, a picked Uri can be a
                    // document Uri, whose id must be resolved before a file path can be queried.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (DocumentsContract.isDocumentUri(this, imageUri)) { //如果是Document类型的文件 则通过document Id处理
                            String docId = DocumentsContract.getDocumentId(imageUri);
                            //解析出数字格式的id
                            if ("com.android.providers.media.documents".equals(imageUri.getAuthority())) {
                                // A media document id has the form type:number, such as image:42,
                                // so index 1 is the row id that is matched against the _ID column.
                                String id = docId.split(":")[1];
                                String selection = MediaStore.Images.Media._ID + "=?";
                                imagePath = MediaPathResolver.getDataColumnPath(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, new String[]{id});
                            } else if ("com.android.providers.downloads.documents".equals(imageUri.getAuthority())) {
                                // Here the whole document id is parsed as a number and appended to
                                // the public downloads Uri. A non-numeric id throws, and the catch
                                // below handles it.
                                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                                imagePath = MediaPathResolver.getDataColumnPath(this, contentUri, null, null);
                            }
                        } else if ("content".equalsIgnoreCase(imageUri.getScheme())) { //如果是content类型的文件 使用普通方式处理
                            imagePath = MediaPathResolver.getDataColumnPath(this, imageUri, null, null);
                        } else if ("file".equals(imageUri.getScheme())) { //如果是file类型的文件 直接获取图片路径即可
                            imagePath = imageUri.getPath();
                        }
                    } else {
                        //4.4以下系统使用这个方法处理照片
                        imagePath = MediaPathResolver.getDataColumnPath(this, imageUri, null, null);
                    }
                    // The bitmap itself is loaded straight from the returned Uri through the
                    // content resolver, whichever imagePath branch ran.
                    Bitmap orginalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    Bitmap bitmap = compressBitmap(orginalBitmap);
                    bitmaps.add(bitmap);
                    uploadAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scales both sides by one half, so the bitmap keeps a quarter of its pixels: a 4000 by 3000
     * photo becomes 2000 by 1500. A null input, such as from a failed decode, returns null.
     */
    private static Bitmap compressBitmap(Bitmap orginalBitmap) {
        if (orginalBitmap == null) {
            return null;
        }
        int width = orginalBitmap.getWidth();
        int height = orginalBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(0.5f, 0.5f);
        // filter is false, so the scaled copy is made without smoothing.
        return Bitmap.createBitmap(orginalBitmap, 0, 0, width, height, matrix, false);
    }

    String TAG = FeedBackActivity.class.getSimpleName();

    /**
     * Builds a new popup each time the add tile is tapped. The popup spans the full screen width
     * and a third of the screen height.
     */
    @Override
    public final void onAdd() {
        final PopupWindow popupWindow;
        // The layout is inflated with no parent, so the size passed to the PopupWindow constructor
        // below sets its size.
        View popupView = View.inflate(FeedBackActivity.this, R.layout.popupwindow_camera_need, null);
        Button albumButton = popupView.findViewById(R.id.btn_pop_album);
        Button cameraButton = popupView.findViewById(R.id.btn_pop_camera);
        Button cancelButton = popupView.findViewById(R.id.btn_pop_cancel);
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        //设置PopupWindow的View
        popupWindow = new PopupWindow(popupView, w, h / 3);
        popupWindow.setFocusable(true);//确保其他地方不能具备焦点
        //设置PopupWindow 外部区域是否可触摸
        popupWindow.setOutsideTouchable(true);
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // requestCode is fixed to the album code, so the granted branch below opens the
                // gallery picker.
                final int requestCode = albumRequestCode;
                ArrayList<String> permissions = new ArrayList<>();
                // The album needs storage alone, and only the allGranted path goes on.
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                PermissionBuilder builder = PermissionX.init(FeedBackActivity.this).permissions(permissions);
                // Assigned before request is called, so it is in place whenever PermissionX needs
                // to explain a denial.
                builder.explainReasonCallback = new ExplainReasonCallback() {
                    @Override
                    public final void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        scope.showRequestReasonDialog(deniedList, getString(R.string.permission_remind), getString(R.string.i_know), getString(R.string.cancel));
                    }
                };
                builder.request(new RequestCallback() {

                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {

                        if (allGranted) {
                            LogUtil.infoWithTag(TAG, "requestPermission_onResult allGranted=" + allGranted);
                            if (requestCode == cameraRequestCode) {
                                String dir = Environment.getExternalStorageDirectory().getPath() + "/changeVoice/";
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                                String date = dateFormat.format(new Date(System.currentTimeMillis()));
                                String fileName = date + ".JPEG";
                                photoPath = dir + fileName;
                                File imageFile = new File(photoPath);
                                if (!imageFile.getParentFile().exists()) {
                                    imageFile.getParentFile().mkdirs();
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    try {
                                        //实例化一个ContentValues
                                        ContentValues contentValues = new ContentValues(1);
                                        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                        contentValues.put(MediaStore.Images.Media.DATA, photoPath);
                                        //此时的uri和photoPath是基本对应的，也是一致性
                                        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                                        //跳转到摄像头调用的界面，点击返回后保存拍照的照片
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        if (uri != null) {
                                            //作用根据指定uri保存图片
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                        }
                                        startActivityForResult(intent, cameraRequestCode);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
//                                    跳转到摄像头调用的界面
                                    cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    Uri photoUri = Uri.fromFile(imageFile);
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                    startActivityForResult(cameraIntent, cameraRequestCode);
                                }
                            } else if (requestCode == albumRequestCode) {
                                // ACTION_PICK on the external images Uri opens a picker limited to
                                // images. Its result comes back under albumRequestCode.
                                Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(albumIntent, albumRequestCode);
                            }
                        } else {
                            // The toast shows the refuse text followed by the permissions that
                            // were denied.
                            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.refuse) + deniedList, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The popup is dismissed once request returns, whatever the permission outcome.
                popupWindow.dismiss();
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
//              camera：1、动态申请CAMERA权限--》2、设置拍照回调参数--》3、调用系统摄像头intent并设定回调--》4、处理回调结果
                final int requestCode = cameraRequestCode;
                // Capturing a photo needs the camera, and the photo is written under external
                // storage, so the storage permission is needed too. Both must be granted.
                ArrayList<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.CAMERA);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                PermissionBuilder builder = PermissionX.init(FeedBackActivity.this).permissions(permissions);
                builder.explainReasonCallback = new ExplainReasonCallback() {
                    @Override
                    public final void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        scope.showRequestReasonDialog(deniedList, getString(R.string.permission_remind), getString(R.string.i_know), getString(R.string.cancel));
                    }
                };
                builder.request(new RequestCallback() {

                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {

                        if (allGranted) {
                            LogUtil.infoWithTag(TAG, "requestPermission_onResult allGranted=" + allGranted);
                            if (requestCode == cameraRequestCode) {
                                // The photo goes into a changeVoice folder at the root of external
                                // storage. It is named from the time as year, month, day, hour,
                                // minute and second digits with a .JPEG suffix.
                                String dir = Environment.getExternalStorageDirectory().getPath() + "/changeVoice/";
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                                String date = dateFormat.format(new Date(System.currentTimeMillis()));
                                String fileName = date + ".JPEG";
                                photoPath = dir + fileName;
                                File imageFile = new File(photoPath);
                                // Creates the changeVoice folder, and any missing parents, the
                                // first time a photo is taken.
                                if (!imageFile.getParentFile().exists()) {
                                    imageFile.getParentFile().mkdirs();
                                }
                                // From Android 7.0 (API 24) a file Uri cannot be handed to another
                                // app. The target is therefore first registered with MediaStore,
                                // and its content Uri is passed instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    try {
                                        //实例化一个ContentValues
                                        ContentValues contentValues = new ContentValues(1);
                                        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                        contentValues.put(MediaStore.Images.Media.DATA, photoPath);
                                        //此时的uri和photoPath是基本对应的，也是一致性
                                        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                                        //跳转到摄像头调用的界面，点击返回后保存拍照的照片
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // These flags let the camera app read and write the
                                        // content Uri it is given.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        // With a null Uri no output target is attached, and the
                                        // camera is launched without one.
                                        if (uri != null) {
                                            //作用根据指定uri保存图片
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                        }
                                        // The result arrives in onActivityResult under
                                        // cameraRequestCode, where the image is read back from
                                        // photoPath.
                                        startActivityForResult(intent, cameraRequestCode);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
//                                    跳转到摄像头调用的界面
                                    cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Below Android 7.0, a plain file Uri for the target path is
                                    // passed to the camera.
                                    Uri photoUri = Uri.fromFile(imageFile);
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                    startActivityForResult(cameraIntent, cameraRequestCode);
                                }
                            } else if (requestCode == albumRequestCode) {
                                Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(albumIntent, albumRequestCode);
                            }
                        } else {
                            // With only the camera denied, deniedList prints as
                            // [android.permission.CAMERA] after the refusal text.
                            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.refuse) + deniedList, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                popupWindow.dismiss();
            }
        });
        // Cancel just closes the popup, and the dismiss listener still restores the window.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Every way the popup closes passes through here, whether a button or an outside touch.
        // This restores the window alpha that onAdd lowered.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public final void onDismiss() {
                WindowManager.LayoutParams lp = FeedBackActivity.this.getWindow().getAttributes();
                lp.alpha = 1f;
                FeedBackActivity.this.getWindow().setAttributes(lp);
            }
        });
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // Dims the whole activity window to half opacity while the popup is open. The dismiss
        // listener sets it back to 1.
        lp.alpha = 0.5f;
        this.getWindow().setAttributes(lp);
        //设置PopupWindow的位置
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 50);
    }

    /**
     * Supplies the layout whose views initViews looks up by id.
     */
    @Override
    public final int getLayoutResId() {
        return R.layout.activity_feed_back;
    }
}
