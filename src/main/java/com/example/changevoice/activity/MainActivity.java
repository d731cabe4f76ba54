/*
 * Runs the main voice-changing screen: the user records a take, picks a voice effect from a
 * one-column list, plays the processed take and then opens another app to send it. A three-state
 * record button (1 start, 2 stop, 3 record again) drives VoiceRecorder, which starts on a pool
 * thread, while ProgressHandler advances the bar and the elapsed-time text from delayed messages
 * for up to 30 seconds and later shows playback progress. Each playback builds a new SoundData
 * from recordFile and selectedSoundId on a background thread. isPlaying, recordType, soundSelected
 * and manualStop are the shared state that these paths check and change. Before another app opens,
 * playback is released and AutoSendService is bound and given the player, and that binding is
 * dropped when this screen resumes; on first launch a privacy dialog must be accepted or the
 * screen closes.
 */
package com.example.changevoice.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.PermissionBuilder;
import com.example.changevoice.AutoSendService;
import com.example.changevoice.GridSpacingItemDecoration;
import com.example.changevoice.adapter.SoundTypeAdapter;
import com.example.changevoice.audio.DurationTimerTask;
import com.example.changevoice.audio.VoiceRecorder;
import com.example.changevoice.data.Progress;
import com.example.changevoice.data.SoundData;
import com.example.changevoice.model.AudioItem;
import com.example.changevoice.statistics.StatisticsInit;
import com.example.changevoice.util.AppUtils;
import com.example.changevoice.util2.AgreeListener;
import com.example.changevoice.util2.AppLauncher;
import com.example.changevoice.util2.DensityUtil;
import com.example.changevoice.util2.DisagreeListener;
import com.example.changevoice.util2.LogUtil;
import com.example.changevoice.util2.PermissionDialog;
import com.example.changevoice.util2.PrivacyPolicySpan;
import com.example.changevoice.util2.StoragePaths;
import com.example.changevoice.util2.ThreadPool;
import com.example.changevoice.util2.ToastUtil;
import com.example.changevoice.util2.UserAgreementSpan;
import com.example.changevoice.view.HorizontalProgressBarWithNumber;
import com.example.changevoice.view.NormalDialog;
import com.example.changevoice.view.ShareDialog;
import com.qwert.cn.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

/**
 * Serves as the click listener for its own buttons, the item listener for the effect list and the
 * share listener for ShareDialog, so all three kinds of callback land in this one object and work
 * on the same fields.
 */
public class MainActivity extends BaseStatusBarActivity implements View.OnClickListener,
        SoundTypeAdapter.OnItemClickListener, ShareDialog.ShareListener {

    // 录音控制按钮
    private ImageView recordIcon;
    // 播放/暂停按钮
    private ImageView playPauseIcon;
    // 发送微信按钮
    private TextView wechatSendText;
    // 发送到其他应用按钮
    private TextView sendOtherText;
    // 录音文本
    TextView recordText;
    // 使用教程模块
    private RelativeLayout userCourseLayout;
    // 我的模块
    private RelativeLayout myLayout;
    // 语音类型列表
    private RecyclerView soundList;
    // 语音类型适配器
    private SoundTypeAdapter soundAdapter;
    // 进度条
    private HorizontalProgressBarWithNumber progressBar;
    // 音频播放器
    private SoundData player;
    // 录音工具
    private VoiceRecorder recorder;
    // 录音时间显示
    private TextView timeText;
    // 录音文件
    private File recordFile;
    // 是否正在播放录音
    private boolean isPlaying;
    // 录音类型: 1:开始录音 2:停止录音 3:重新录音
    private int recordType = 1;
    // 变声类型列表
    private ArrayList<AudioItem> soundTypes = new ArrayList<>();
    // 是否选择了音效类型
    private boolean soundSelected;
    // 选择的音效类型
    private int selectedSoundId = 0;
    // 是否为手动停止录音（暂停时）
    private boolean manualStop;
    // 进度条 Handler
    private ProgressHandler handler;
    // 自动发送 Service 的连接
    private ServiceConnection serviceConnection;
    /**
     * Set true in onServiceConnected and cleared by onResume or onServiceDisconnected;
     * startThirdApp binds only while it is false, and onResume and onDestroy unbind only while it
     * is true.
     */
    private boolean serviceBound;

    /**
     * Layout reported to the base class; every id that initViews looks up must exist in this
     * layout.
     */
    @Override
    public final int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Window features must be requested before the window gets any content, so this call comes
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        // The "agree" flag is read as false when it is absent, so a fresh install always reaches
        // the dialog below.
        final SharedPreferences preferences = getSharedPreferences("app_info", MODE_PRIVATE);
        // 未同意隐私协议时弹出权限与隐私对话框
        if (!preferences.getBoolean("agree", false)) {
            // The holder is a static shared instance, so a dialog built here can be reused by a
            // later instance of this screen while its dialog field is still set.
            if (PermissionDialog.instance == null) {
                PermissionDialog.instance = new PermissionDialog();
            }
            PermissionDialog permissionDialog = PermissionDialog.instance;
            // Disagree finishes this screen; agree stores the flag so later launches skip the
            // dialog, then starts statistics and the client id with the application context, which
            // lives longer than this activity.
            PermissionDialog.Listener callback = new PermissionDialog.Listener() {
                @Override
                public final void onCancel() {
                    MainActivity.this.finish();
                }

                @Override
                public final void onConfirm() {
                    preferences.edit().putBoolean("agree", true).apply();
                    StatisticsInit.initSdk(MainActivity.this.getApplicationContext());
                    AppUtils.initClientId(MainActivity.this.getApplicationContext());
                }
            };
            // The view is built only when the shared holder has no dialog yet; otherwise the code
            // goes straight to showing the existing one.
            if (permissionDialog.dialog == null) {
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_permission_privacy, null);
                Dialog dialog = new Dialog(this, R.style.pop_custom_dialog_theme);
                dialog.setContentView(view);
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(R.color.library_common_transparent);
                    // Together with the transparent background, the full-size window lets the
                    // inflated layout alone decide what is drawn.
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
                    attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
                    attributes.gravity = Gravity.CENTER;
                    window.setAttributes(attributes);
                }
                permissionDialog.dialog = dialog;
                TextView privacyText = view.findViewById(R.id.permission_privacy_tv);
                TextView privacyHint = view.findViewById(R.id.privacy_text);
                TextView agreeButton = view.findViewById(R.id.btn_agree_continue);
                String paragraph = getString(R.string.permission_paragraph_5);
                SpannableString spannable = new SpannableString(paragraph);
                // 第一个《》与最后一个《》分别设置可点击链接
                spannable.setSpan(new UserAgreementSpan(this), paragraph.indexOf("\u300a"),
                        paragraph.indexOf("\u300b") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new PrivacyPolicySpan(this), paragraph.lastIndexOf("\u300a"),
                        paragraph.lastIndexOf("\u300b") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Without LinkMovementMethod the spans would be drawn but taps on them would not
                // reach their click handlers.
                privacyText.setMovementMethod(LinkMovementMethod.getInstance());
                privacyText.setText(spannable);
                // Hides the extra hint and shows the disagree button, which is hidden by default
                // in this layout, so the user can choose either way.
                privacyHint.setVisibility(View.GONE);
                TextView disagreeButton = view.findViewById(R.id.btn_disagree);
                disagreeButton.setVisibility(View.VISIBLE);
                disagreeButton.setOnClickListener(new DisagreeListener(permissionDialog, callback));
                agreeButton.setBackgroundResource(R.drawable.user_button_bg_selector);
                agreeButton.setOnClickListener(new AgreeListener(permissionDialog, callback));
                // With no key listener and cancelable set to false, neither the back key nor an
                // outside tap dismisses the dialog; only its buttons can close it.
                permissionDialog.dialog.setOnKeyListener(null);
                permissionDialog.dialog.setCancelable(false);
            }
            // A failed show is logged and the dialog field is cleared, so the next attempt builds
            // a new dialog instead of reusing the broken one.
            try {
                if (permissionDialog.dialog != null && !permissionDialog.dialog.isShowing()) {
                    permissionDialog.dialog.show();
                }
            } catch (Exception e) {
                Log.e("PermissionAndPrivacy", "showDialog()", e);
                permissionDialog.dialog = null;
            }
        }
    }

    // 初始化界面视图
    @Override
    public final void initViews() {
        // 弱引用持有 Activity
        WeakReference<MainActivity> weakMainActivity = new WeakReference<>(this);
        // The handler holds this screen only through the weak reference and drops its messages
        // once the activity has been collected.
        handler = new ProgressHandler(weakMainActivity);
        soundList = findViewById(R.id.recycle_sound);
        progressBar = findViewById(R.id.progress_bar);
        recordIcon = findViewById(R.id.iv_record);
        timeText = findViewById(R.id.tv_time);
        playPauseIcon = findViewById(R.id.iv_play_pause);
        wechatSendText = findViewById(R.id.tv_send_wechat);
        userCourseLayout = findViewById(R.id.layout_user_course);
        myLayout = findViewById(R.id.layout_my);
        sendOtherText = findViewById(R.id.tv_send_other);
        recordText = findViewById(R.id.tv_record);
        // 获取屏幕宽度
        DisplayMetrics metrics = new DisplayMetrics();
        // Screen width in pixels is the starting value for the width given to the item decoration.
        getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        // 去掉边距后的可用宽度
        int perItemWidth = (metrics.widthPixels - DensityUtil.dp2px(getApplicationContext(), 60.0F) -
                DensityUtil.dp2px(getApplicationContext(), 184.0F));
        // 设置RecyclerView间距
        soundList.addItemDecoration(new GridSpacingItemDecoration(DensityUtil.dp2px(
                getApplicationContext(), 16.0F), perItemWidth));
        // 设置布局
        soundList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 1));
        // 设置适配器
        soundAdapter = new SoundTypeAdapter(soundTypes, getApplicationContext(), this);
        // initData adds items to soundTypes afterwards and then notifies this adapter, so
        // initViews must run before initData.
        soundList.setAdapter(soundAdapter);
    }

    // 初始化界面数据
    @Override
    public final void initData() {
        Log.d("MainActivity", "initData: ");
        // The third argument is the effect id: onItemClick copies it into selectedSoundId and
        // playback passes it to SoundData.type; the first item carries 0, the same value
        // selectedSoundId starts at and is reset to.
        soundTypes.add(new AudioItem(getString(R.string.orginal), R.drawable.orginal, 0));
        soundTypes.add(new AudioItem(getString(R.string.luoli), R.drawable.luoli, 3));
        soundTypes.add(new AudioItem(getString(R.string.dashu), R.drawable.dashu, 4));
        soundTypes.add(new AudioItem(getString(R.string.jiasu), R.drawable.jiasu, 5));
        soundTypes.add(new AudioItem(getString(R.string.mansu), R.drawable.mansu, 6));
        // 通知刷新
        this.soundAdapter.notifyDataSetChanged();
    }

    @Override
    protected final void initListeners() {
        // 录音控制
        recordIcon.setOnClickListener(this);
        // 播放/暂停
        playPauseIcon.setOnClickListener(this);
        // 发送到微信
        wechatSendText.setOnClickListener(this);
        // 使用教程模块
        userCourseLayout.setOnClickListener(this);
        // 我的模块
        myLayout.setOnClickListener(this);
        // 分享模块
        sendOtherText.setOnClickListener(this);
    }

    // 选择变声类型
    @Override
    public final void onItemClick(SoundTypeAdapter.ViewHolder holder, AudioItem item) {
        // An effect can be chosen only after a take exists and recording has stopped; choosing one
        // also replays the take with that effect.
        LogUtil.infoWithTag("MainActivity", "onItemClick position=" + holder.getLayoutPosition());
        // Only initRecorder sets recordFile, so once the file is non-null the recorder read on the
        // next check also exists.
        if (recordFile == null) {
            ToastUtil.showToast(getString(R.string.record_first), getApplicationContext());
            return;
        }
        if (recorder.recording) {
            ToastUtil.showToast(getString(R.string.finish_record_first), getApplicationContext());
            return;
        }
        // Send and share both refuse to run until this flag is set, and recording again clears it.
        soundSelected = true;
        SoundTypeAdapter adapter = this.soundAdapter;
        // 更新选中图标
        Log.d("SoundTypeRecycleAdapter", "updateSelectImage: " + holder + ", " + item);
        // The previous row is cleared only when it is a different row, so tapping the selected row
        // again keeps its icon visible.
        if (adapter.lastHolder != null && adapter.lastHolder != holder) {
            adapter.lastHolder.selectIcon.setVisibility(View.INVISIBLE);
            adapter.lastType.checked = false;
        }
        // Any selection the adapter itself tracks in currentHolder and currentType is also
        // cleared, so only the tapped row ends up checked.
        if (adapter.currentHolder != null && adapter.currentType != null) {
            adapter.currentHolder.selectIcon.setVisibility(View.INVISIBLE);
            adapter.currentType.checked = false;
        }
        holder.selectIcon.setVisibility(View.VISIBLE);
        item.checked = true;
        // The tapped row becomes the one that the next selection will clear.
        adapter.lastHolder = holder;
        adapter.lastType = item;
        selectedSoundId = item.type;
        // 以新的变声类型重新播放
        Log.d("MainActivity", "rePlayPause: ");
        // pausePlay releases the old player before startPlay builds a new one with the new effect
        // id; when nothing is playing, only startPlay runs.
        if (!isPlaying) {
            startPlay();
            return;
        }
        pausePlay();
        startPlay();
    }

    @Override
    public void onClick(View view) {
        LogUtil.infoWithTag("MainActivity", "onclick " + view.getId());
        // Dispatches on view id; ids that do not match any case are ignored.
        switch (view.getId()) {
            case R.id.iv_record:
                startOrPauseRecord();
                break;
            case R.id.iv_play_pause:
                // 播放或停止播放
                LogUtil.info("click playOrPause isPlaying=" + isPlaying);
                togglePlayPause();
                break;
            case R.id.tv_send_wechat:
                // Playback is paused before the checks, so the clip stops even when the send is
                // then refused.
                pausePlay();
                // 检查是否有语音文件
                if (recordFile == null) {
                    ToastUtil.showToast(getString(R.string.record_first),
                            getApplicationContext());
                    return;
                }
                // 检查是否选择了变声类型
                if (!soundSelected) {
                    ToastUtil.showToast(getString(R.string.no_select_sound_type),
                            getApplicationContext());
                    return;
                }
                // 读取“不再提示”设置
                Context applicationContext = getApplicationContext();
                // The simple class name of Boolean.FALSE is "Boolean", so only the third branch
                // runs: it reads "nohint" from "share_date" with false as the default, and anyone
                // who never chose "no hint" sees the tutorial dialog.
                Boolean defaultValue = Boolean.FALSE;
                String simpleName = defaultValue.getClass().getSimpleName();
                SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("share_date", MODE_PRIVATE);
                Object noHint;
                if ("String".equals(simpleName)) {
                    noHint = sharedPreferences.getString("nohint", (String) (Object) defaultValue);
                } else if ("Integer".equals(simpleName)) {
                    noHint = Integer.valueOf(sharedPreferences.getInt("nohint",
                            ((Integer) (Object) defaultValue).intValue()));
                } else if ("Boolean".equals(simpleName)) {
                    noHint = Boolean.valueOf(sharedPreferences.getBoolean("nohint", defaultValue.booleanValue()));
                } else if ("Float".equals(simpleName)) {
                    noHint = Float.valueOf(sharedPreferences.getFloat("nohint",
                            ((Float) (Object) defaultValue).floatValue()));
                } else if ("Long".equals(simpleName)) {
                    noHint = Long.valueOf(sharedPreferences.getLong("nohint",
                            ((Long) (Object) defaultValue).longValue()));
                } else {
                    noHint = null;
                }
                // The flag is unboxed from the value read above; false leads to the dialog and
                // true skips it.
                if (!(Boolean) noHint) {
                    View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.dialog_use_course, null);
                    final NormalDialog.Builder builder = new NormalDialog.Builder(this);
                    builder.setTitle(R.string.use_course);
                    builder.contentView = dialogView;
                    // The first button dismisses the dialog and opens the other app; the second
                    // only saves the flag and closes without launching, so the next send tap goes
                    // straight to the else branch.
                    builder.setLeaveButton(R.string.i_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startThirdApp("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                        }
                    });
                    builder.setGoOutButton(R.string.no_hint, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // 保存“不再提示”
                            Context context = getApplicationContext();
                            // As with the read, value is Boolean.TRUE, so only the putBoolean
                            // branch runs; commit writes the flag synchronously before the
                            // listener returns.
                            Boolean value = Boolean.TRUE;
                            String valueType = value.getClass().getSimpleName();
                            SharedPreferences.Editor editor = context.getSharedPreferences("share_date", MODE_PRIVATE).edit();
                            if ("String".equals(valueType)) {
                                editor.putString("nohint", (String) (Object) value);
                            } else if ("Integer".equals(valueType)) {
                                editor.putInt("nohint", (Integer) (Object) value);
                            } else if ("Boolean".equals(valueType)) {
                                editor.putBoolean("nohint", value);
                            } else if ("Float".equals(valueType)) {
                                editor.putFloat("nohint", (Float) (Object) value);
                            } else if ("Long".equals(valueType)) {
                                editor.putLong("nohint", (Long) (Object) value);
                            }
                            editor.commit();
                        }
                    });

                    NormalDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // When the user chose "no hint" earlier, the app opens directly with no
                    // dialog.
                    startThirdApp("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                }
                break;
            // 使用教程模块
            case R.id.layout_user_course:
                // Opens the tutorial screen; no recording or playback state is needed for this.
                startActivity(new Intent(getApplicationContext(), UseCourseActivity.class));
                break;
            // 我的
            case R.id.layout_my:
                // Opens the personal screen, also without touching recording state.
                startActivity(new Intent(getApplicationContext(), MyActivity.class));
                break;
            // 分享
            case R.id.tv_send_other:
                // Share applies the same pause and the same two checks as send before it offers
                // any target.
                pausePlay();
                // 检查是否有语音文件
                if (recordFile == null) {
                    ToastUtil.showToast(getString(R.string.record_first),
                            getApplicationContext());
                    return;
                }
                // 检查是否选择了变声类型
                if (!soundSelected) {
                    ToastUtil.showToast(getString(R.string.no_select_sound_type),
                            getApplicationContext());
                    return;
                }
                ShareDialog share = new ShareDialog(this);
                // Setting the listener to this screen routes the dialog's choices to onQqClick and
                // onWechatClick below.
                share.listener = this;
                share.show();
                break;
            default:
                break;
        }
    }

    // 进度条刷新 Handler
    final class ProgressHandler extends Handler {

        /**
         * Handler messages reach the activity only through this reference.
         */
        private WeakReference<MainActivity> reference;

        public ProgressHandler(WeakReference<MainActivity> reference) {
            this.reference = reference;
        }

        /**
         * Seconds shown in timeText during recording: startRecording resets it to 0 and each
         * message 11 adds one.
         */
        int recordSeconds = 0;

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the activity has been collected, every message is ignored.
            if (reference.get() == null) {
                return;
            }
            MainActivity mainActivity = reference.get();
            int currentTime = 0;
            int totalTime = 0;
            // Only playback messages carry a Progress; messages 10 and 11 are sent empty, so their
            // obj is null and both times stay 0.
            if (msg.obj != null) {
                Progress progress = (Progress) msg.obj;
                currentTime = progress.position;
                totalTime = progress.duration;
            }
            // The bar's current value is what message 10 increments.
            int progress = mainActivity.progressBar.getProgress();
            switch (msg.what) {
                // 播放进度
                case 0:
                    LogUtil.infoWithTag("MainActivity", "currentTime>>" + currentTime + ",totalTime=" + totalTime);
                    // Position 1500 of duration 6000 gives 25.0, so the bar shows 25; with a
                    // duration of 0 the quotient is NaN or infinity, which the int cast turns into
                    // 0 or Integer.MAX_VALUE.
                    double newProgress = (double) currentTime / (double) totalTime * 100;
                    LogUtil.infoWithTag("MainActivity", "progress=" + progress + ",newProgress=" + newProgress);
                    mainActivity.progressBar.setProgress((int) newProgress);
                    break;
                // 播放结束
                case 1:
                    LogUtil.infoWithTag("MainActivity", "MSG_FINISH");
                    // The bar is filled first; then togglePlayPause finds isPlaying still true and
                    // pauses, which restores the play icon and releases the player.
                    mainActivity.progressBar.setProgress(100);
                    togglePlayPause();
                    break;
                // 录音进度
                case 10:
                    // Each tick adds 1 and reschedules itself after 300 ms, so from 0 the bar
                    // reaches 100 after 100 ticks, about 30 seconds, and the chain stops there.
                    if (progress >= 100) {
                        mainActivity.handler.removeMessages(10);
                        return;
                    }
                    mainActivity.progressBar.setProgress(progress + 1);
                    mainActivity.handler.sendEmptyMessageDelayed(10, 300);
                    break;
                // 录音时间
                case 11:
                    LogUtil.infoWithTag("MainActivity", "recordTime=" + recordSeconds);
                    // Counting stops at 30, in step with the bar; 5 is shown as "00:05" and 30 as
                    // "00:30", so the minutes part is always "00".
                    if (recordSeconds >= 30) {
                        mainActivity.handler.removeMessages(11);
                        return;
                    }
                    recordSeconds++;
                    mainActivity.timeText.setText("00:" + String.format("%02d", recordSeconds));
                    mainActivity.handler.sendEmptyMessageDelayed(11, 1000);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Both share targets go through startThirdApp, which stops playback and binds the service
     * before it launches the given package and entry class.
     */
    @Override
    public void onQqClick() {
        startThirdApp("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
    }

    @Override
    public void onWechatClick() {
        startThirdApp("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
    }

    /**
     * A single connection object is created and reused, because unbindService must receive the
     * same object that bindService was given.
     */
    private ServiceConnection getServiceConnection() {
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    LogUtil.infoWithTag("MainActivity", "onServiceConnected");
                    serviceBound = true;
                    // The cast requires the binder to be AutoSendService's local binder; the
                    // service receives whatever player is current at the moment of connection.
                    AutoSendService.LocalBinder binder = (AutoSendService.LocalBinder) service;
                    binder.getService().soundData = player;
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    LogUtil.infoWithTag("MainActivity", "onServiceDisconnected");
                    serviceBound = false;
                }
            };
        }
        return serviceConnection;
    }

    // 开始或暂停录音
    private void startOrPauseRecord() {
        Log.d("MainActivity", "startOrPauseRecord: " + recordType);
        // 开始录音
        if (recordType == 1) {
            PermissionBuilder request = PermissionX.init(this).permissions(new ArrayList<>(
                    Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO")));
            // For permissions the library decides need explaining, a reason dialog is shown with
            // the reminder text, a confirm button and a cancel button.
            request.explainReasonCallback = new ExplainReasonCallback() {
                @Override
                public final void onExplainReason(ExplainScope runnable, List<String> permissions) {
                    runnable.showRequestReasonDialog(permissions, MainActivity.this.getString(R.string.permission_remind),
                            MainActivity.this.getString(R.string.i_know), MainActivity.this.getString(R.string.cancel));
                }
            };
            request.request(new RequestCallback() {

                @Override
                public final void onResult(boolean allGranted, List<String> grantedList, List<String> rejectedPermissions) {
                    // Only when all three permissions are granted does the button move to 2 and
                    // recording start; otherwise a toast lists the rejected permissions and
                    // recordType stays 1, so the next tap asks again.
                    if (allGranted) {
                        LogUtil.infoWithTag("MainActivity",
                                "requestPermission_onResult allGranted=" + allGranted);
                        // 更新录音图标为暂停录音
                        updateRecordIcon(nextRecordType());
                        startRecording();
                        recordText.setText(R.string.en_record);
                    } else {
                        Toast.makeText(getApplicationContext(), getApplicationContext()
                                .getResources().getString(R.string.refuse) + rejectedPermissions,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (recordType == 2) {
            // 更新录音图标为重新录音
            manualStop = true;
            // manualStop tells onRecordFinished that the button has already been moved to 3 here,
            // so it must not be advanced a second time.
            updateRecordIcon(nextRecordType());
            recordText.setText(R.string.again_record);
            recorder.stopRecording();
            // 自动播放
            togglePlayPause();
        } else if (recordType == 3) {
            // 更新录音图标为暂停录音
            updateRecordIcon(nextRecordType());
            // Recording again clears the bar and the effect choice, so send and share are refused
            // until an effect is picked for the new take; no permissions are requested on this
            // path.
            progressBar.setProgress(0);
            soundSelected = false;
            if (soundAdapter != null) {
                soundAdapter.resetSelection();
                selectedSoundId = 0;
            }
            recordText.setText(R.string.en_record);
            startRecording();
        }
    }

    private void startThirdApp(String packageName, String initClassName) {
        Log.d("MainActivity", "bindAndStartThirdApp: " + serviceBound + ", " +
                serviceConnection + ", " + packageName + ", " + initClassName);
        // Playback is released before the other app comes to the front.
        stopPlayback();
        // The service is bound only when no binding is active; onResume drops the binding when the
        // user returns.
        if (!serviceBound) {
            Intent serviceIntent = new Intent(getApplicationContext(), AutoSendService.class);
            bindService(serviceIntent, getServiceConnection(), BIND_AUTO_CREATE);
        }
        AppLauncher.launchApp(getApplicationContext(), packageName, initClassName);
    }

    // 播放或暂停播放
    private void togglePlayPause() {
        Log.d("MainActivity", "updateIvPlayPause: isPlaying = " + isPlaying);
        // 未播放，转换为播放
        if (!isPlaying) {
            startPlay();
        } else {
            pausePlay();
        }
    }

    // 播放声音
    private void startPlay() {
        Log.d("MainActivity", "startPlay: " + isPlaying);
        // 暂停图标
        switchPlayIcon(false);
        // isPlaying turns true as soon as the task is queued, before the pool thread has built the
        // player.
        startPlayInBackground();
        isPlaying = true;
    }

    // 暂停播放
    private void pausePlay() {
        Log.d("MainActivity", "pausePlay: " + isPlaying);
        // Returning early when nothing is playing lets send, share and onItemClick call this
        // without checking first.
        if (!isPlaying) {
            return;
        }
        // 切换为播放图标
        switchPlayIcon(true);
        stopPlayback();
        isPlaying = false;
    }

    // 切换播放图标
    private void switchPlayIcon(boolean play) {
        Log.d("MainActivity", "switchIvPlayIcon: canPlay = " + play + ", isPlaying = " +
                isPlaying + ", " + playPauseIcon);
        if (playPauseIcon != null) {
            // true shows the play image for the paused state and false shows the pause image while
            // playing.
            playPauseIcon.setImageResource(play ? R.drawable.play : R.drawable.pause);
        }
    }

    // 停止播放
    private void stopPlayback() {
        Log.d("MainActivity", "stopPlayRecord: ");
        // player stays assigned after release; the next playback replaces it with a new instance.
        if (player != null) {
            player.release();
        }
    }

    /**
     * Only stores the value; updateRecordIcon calls this after it has set the matching image.
     */
    private void setRecordType(int type) {
        this.recordType = type;
        LogUtil.infoWithTag("MainActivity", "setCuttentIvRecordType =" + type);
    }

    private void initRecorder() {
        // Takes are written under the base directory in magic/voice, with a trailing separator so
        // the file name can be appended.
        String audioDir = StoragePaths.getBaseDir(getApplicationContext()) + File.separator + "magic" +
                File.separator + "voice" + File.separator;
        StoragePaths.ensureDir(File.separator + "magic" + File.separator + "voice");
        recorder = VoiceRecorder.getInstance(this);
        // A new output file is created for every take, and later steps all use this recordFile.
        recordFile = recorder.createOutputFile(audioDir, "magic");
        recorder.callback = new VoiceRecorder.RecordCallback() {

            @Override
            public final void onRecordFinished(boolean timeout, long time) {
                LogUtil.infoWithTag("MainActivity", "onRecordFinish time=" + time +
                        ",isManualStop=" + manualStop);
                // Stops the bar and timer chains, whichever way the recording ended.
                handler.removeMessages(10);
                handler.removeMessages(11);
                // 更新录音按钮为重新录音
                if (!manualStop) {
                    updateRecordIcon(nextRecordType());
                }
                // A take shorter than one second keeps the play button hidden and shows a
                // too-short toast, and nothing else is done.
                if (time < 1) {
                    playPauseIcon.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), R.string.record_time_short, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The play button comes back only for a timed-out, uncancelled take whose file
                // exists and has data; an empty file only logs an error.
                if (timeout && !recorder.cancelled && time >= 1 && recordFile != null && recordFile.exists()) {
                    if (recordFile.length() > 0) {
                        playPauseIcon.setVisibility(View.VISIBLE);
                    } else {
                        LogUtil.errorWithTag("MainActivity", "\u5f55\u97f3\u6587\u4ef6\u5c0f\u4e8e0,\u63d0\u9192");
                    }
                }
            }
        };
    }

    // 计算进度条、录音时间Handler
    private void startProgressTimers() {
        // Message 10 first fires after 300 ms and message 11 after 1000 ms; each reschedules
        // itself until its limit or until onRecordFinished removes it.
        handler.sendEmptyMessageDelayed(10, 300);
        handler.sendEmptyMessageDelayed(11, 1000);
    }

    // 开始录音
    final void startRecording() {
        // Any playback is released first so the old clip is not playing while the new take
        // records.
        stopPlayback();
        manualStop = false;
        // Resetting the counter here restarts the shown time at "00:01" on the first tick.
        handler.recordSeconds = 0;
        playPauseIcon.setVisibility(View.GONE);
        // 进度条刷新
        startProgressTimers();
        // 初始化录音
        initRecorder();
        // If the recorder is still recording, its duration timer is cancelled before a new one is
        // scheduled on the pool thread.
        if (recorder != null && recorder.recording) {
            recorder.cancelTimer();
        }
        try {
            // Deleting and recreating the file makes the new take start from an empty file.
            if (recordFile != null && recordFile.exists()) {
                recordFile.delete();
                recordFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The start runs on a pool thread, so the UI thread returns while the recorder starts.
        ThreadPool.execute(new Runnable() {
            @Override
            public final void run() {
                //  开始录音
                VoiceRecorder voiceRecorder = MainActivity.this.recorder;
                Log.d("MediaRecorderVoice", "startRecord: ");
                // Cancelled flag and seconds are reset before a new timer is scheduled, so an
                // earlier take does not carry over.
                voiceRecorder.cancelled = false;
                voiceRecorder.seconds = 0L;
                voiceRecorder.timer = new Timer();
                voiceRecorder.durationTask = new DurationTimerTask(voiceRecorder);
                // DurationTimerTask runs on the Timer's own thread, first after one second and
                // then every second.
                voiceRecorder.timer.schedule(voiceRecorder.durationTask, 1000L, 1000L);
                try {
                    // recording turns true only after startRecording succeeds, and RecordTask then
                    // runs on a thread of its own.
                    voiceRecorder.audioRecord.startRecording();
                    voiceRecorder.recording = true;
                    new Thread(voiceRecorder.new RecordTask()).start();
                } catch (Exception e) {
                    // Only this exact exception text marks the take as cancelled, which keeps
                    // onRecordFinished from showing the play button; any other failure still
                    // reports the finish.
                    if (e.toString().equals("java.io.IOException: Permission deny!")) {
                        voiceRecorder.cancelled = true;
                    }
                    voiceRecorder.cancelTimer();
                    // The callback updates views, so it runs on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // seconds was set to 0 just before, so unless a timer tick has already
                            // run, onRecordFinished gets 0 and takes its too-short branch.
                            if (voiceRecorder.callback != null) {
                                voiceRecorder.callback.onRecordFinished(false, voiceRecorder.seconds);
                            }
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }

    // 获取下一个录音类型
    final int nextRecordType() {
        // 1 (start) and 3 (again) both lead to 2 (recording), and 2 leads to 3; any other value
        // gives -1.
        switch (recordType) {
            case 1:
            case 3:
                return 2;
            case 2:
                return 3;
            default:
                return -1;
        }
    }

    // 更新录音图标
    final void updateRecordIcon(int type) {
        LogUtil.infoWithTag("MainActivity", "updateIvRecord futureType=" + type);
        // -1 changes no image but is still stored, and after that startOrPauseRecord matches none
        // of its branches.
        switch (type) {
            case 1:
                recordIcon.setImageResource(R.drawable.begin_record);
                break;
            case 2:
                recordIcon.setImageResource(R.drawable.pause_record);
                break;
            case 3:
                recordIcon.setImageResource(R.drawable.again_record);
                break;
            default:
                break;
        }
        setRecordType(type);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.infoWithTag("MainActivity", "onResume serviceIsAlreadyBind=" + serviceBound +
                ", serviceConnection = " + serviceConnection);
        // unbindService does not trigger onServiceDisconnected, so the flag is cleared here;
        // coming back from the other app ends the binding that startThirdApp made.
        if (serviceBound && serviceConnection != null) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MainActivity", "onDestroy: " + serviceBound + ", " + serviceConnection);
        if (serviceBound && serviceConnection != null) {
            unbindService(serviceConnection);
        }
        // A take still recording and the player are stopped with the screen that runs them.
        if (recorder != null && recorder.recording) {
            recorder.cancelTimer();
        }
        stopPlayback();
        // The shared privacy dialog belongs to this screen; the next one builds its own.
        if (PermissionDialog.instance != null) {
            PermissionDialog.instance.dismissDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving while a take is recording needs confirmation; otherwise back works as usual.
        if (recorder != null && recorder.recording) {
            final NormalDialog.Builder builder = new NormalDialog.Builder(this);
            builder.message = (String) builder.context.getText(R.string.record_no_end);
            builder.setTitle(R.string.reminder);
            // This button only dismisses the dialog, so the screen stays open and recording
            // continues.
            builder.setLeaveButton(R.string.leave, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setGoOutButton(R.string.continue_go_out, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // MainActivity.super reaches the activity's own back handling from inside the
                    // listener and closes the screen while the recorder is still running.
                    MainActivity.super.onBackPressed();
                }
            });
            NormalDialog dialog = builder.create();
            dialog.show();
            return;
        }
        super.onBackPressed();
    }

    // 开始在后台播放
    private void startPlayInBackground() {
        // Effect processing and playback run on a pool thread, so the caller returns at once.
        ThreadPool.execute(new Runnable() {
            @Override
            public final void run() {
                Log.d("MainActivity", "startPlayRecord: start " + Thread.currentThread().getName());
                startPlaybackSync();
                Log.d("MainActivity", "startPlayRecord: end " + Thread.currentThread().getName()
                        + ", " + String.valueOf(player));
            }
        });
    }

    // 同步开始播放录音
    private synchronized void startPlaybackSync() {
        // synchronized on the activity, so starts that overlap, such as fast repeated taps, build
        // and process their players one after another, and the last one leaves its instance in
        // player.
        Log.d("MainActivity", "startPlayRecordSync: start " + Thread.currentThread().getName());
        // recordFile must be non-null here, which holds because the play controls are reachable
        // only after a take exists.
        player = new SoundData();
        player.mode = 2;
        player.filePath = recordFile.getAbsolutePath();
        player.prepareTestPcm();
        // 设置变声类型
        player.type = selectedSoundId;
        // 重置播放进度
        progressBar.setProgress(0);
        // 处理变声
        player.processSound();
        // 开始播放
        player.play(handler);
        Log.d("MainActivity", "startPlayRecordSync: end " + Thread.currentThread().getName());
    }
}
