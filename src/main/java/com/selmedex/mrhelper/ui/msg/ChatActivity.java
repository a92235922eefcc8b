/*
 * Drives a chat screen: a scrolling message list with a text or hold-to-speak input bar, an
 * expandable panel for gallery, camera and location, and a long-press menu on messages. initView
 * registers the activity as click, touch and long-click listener on its controls, so onClick,
 * onTouch and onLongClick each switch on the view id. Messages live in mDatalist, which the inner
 * ChatAdapter reads and which, together with the adapter and list view, is handed to the base
 * class through the getter overrides. Sending, resending, history loading, camera capture and
 * audio playback are inherited calls. Each row is bound in two passes: visibility first, then
 * data.
 */
package com.selmedex.mrhelper.ui.msg;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennoren.im.audio.AudioRecordItem;
import com.rennoren.im.audio.AudioRecorder;
import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.chat.MessageEntity;
import com.rennoren.im.entities.chat.WorkgroupEntity;
import com.rennoren.im.network.URLConstants;
import com.rennoren.im.ui.AbsChatActivity;
import com.rennoren.im.utils.network.TimeUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.utils.ImageLoadUtil;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.KeyboardUtil;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.ui.common.IntentUtil;
import com.selmedex.mrhelper.ui.common.ViewImageActivity;
import com.selmedex.mrhelper.ui.common.dialog.OptionsDialog2;
import com.selmedex.mrhelper.ui.common.location.LocationHelper;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends AbsChatActivity implements View.OnClickListener,
        View.OnTouchListener, View.OnLongClickListener {
    private static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Set by toggleInputMode to text mode (edit box and plus button) or audio mode (hold-to-speak
     * button); starts in text mode.
     */
    private int mInputMode = INPUT_MODE_TEXT;
    private static final int INPUT_MODE_TEXT = 0;
    private static final int INPUT_MODE_AUDIO = 1;

    /**
     * Overlay across the message list, shown while the keyboard or the more-box is open; touching
     * it runs the listview_mask branch of onTouch, which hides it, the keyboard and the box.
     */
    private View mListviewMask;

    /**
     * Header and footer rows are inflated from the same layout. Only their first child is toggled,
     * so each row stays attached to the list while its content appears during a history or
     * new-message load.
     */
    private RelativeLayout mListHeaderView;
    private RelativeLayout mListHeaderViewContainer;
    private RelativeLayout mListFooterView;
    private RelativeLayout mListFooterViewContainer;

    /**
     * Opens and closes mBoxMore; afterTextChanged swaps it with the send button, so it shows only
     * while the edit box is empty.
     */
    private ImageView mBtnPlus;
    private View mBoxMore;
    /**
     * Public so the base class or other code can reach the list and adapter; the same instances
     * are also returned by getListView and getListAdapter.
     */
    public ListView mListview;
    public ChatAdapter mAdapter;
    /**
     * Single message list shared by the adapter, by the delete action in onLongClick, and by
     * getDataList, which returns this instance rather than a copy.
     */
    private List<MessageEntity> mDatalist = new ArrayList<MessageEntity>();

    private Button mBtnSend;
    private Button mBtnText;
    private Button mBtnSpeak;

    private ImageView mBtnVoice;
    private EditText mTxtMessage;

    private View mBtnUploadPic;
    private View mBtnCamera;
    private View mBtnLbs;

    /**
     * Recording overlay with an animated icon, visible from ACTION_DOWN to ACTION_UP on mBtnSpeak.
     */
    private LinearLayout mRecordingBox;
    private ImageView mRecordingImage;

    private LinearLayout mBtnBack;
    private Button mBtnRight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before initView, otherwise every findViewById there returns null
        // and the listener setup fails.
        setContentView(R.layout.activity_chat);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initView()
    {
        mListviewMask = findViewById(R.id.listview_mask);
        mListviewMask.setOnTouchListener(this);
        mBtnPlus = (ImageView) findViewById(R.id.btn_plus);
        mBtnPlus.setOnClickListener(this);

        mBtnBack = (LinearLayout) findViewById(R.id.activity_header_back);
        mBtnBack.setOnClickListener(this);

        mBtnRight = (Button) findViewById(R.id.activity_header_right);
        mBtnRight.setOnClickListener(this);

        mBoxMore = findViewById(R.id.boxMore);

        mListview = (ListView) findViewById(R.id.listView);

        // The adapter is created once; if initView ever ran again the existing instance, and the
        // rows bound to it, would be kept.
        if (mAdapter == null) {
            mAdapter = new ChatAdapter();
        }

        // 初始化listview 的头部和尾部
        mListHeaderView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.discuss_msg_list_header, null);
        mListHeaderViewContainer = (RelativeLayout) mListHeaderView.getChildAt(0);
        mListHeaderViewContainer.setVisibility(View.GONE);
        mListFooterView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.discuss_msg_list_header, null);
        mListFooterViewContainer = (RelativeLayout) mListFooterView.getChildAt(0);
        mListFooterViewContainer.setVisibility(View.GONE);

        // Header and footer are added before setAdapter, the order older platform versions require
        // for addHeaderView.
        mListview.addHeaderView(mListHeaderView);
        mListview.addFooterView(mListFooterView);
        mListview.setAdapter(mAdapter);

        mListview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listview,
                                             int scrollState) {
                // Position 0 is the header row, so this fires when scrolling stops with the top of
                // the list in view, and loadHistoryMessages then asks the base class for older
                // messages.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listview.getFirstVisiblePosition() == 0) {
                    loadHistoryMessages();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        mBtnSend = (Button) findViewById(R.id.btnSend);
        mBtnSend.setOnClickListener(this);

        mBtnText = (Button) findViewById(R.id.btnText);
        mBtnText.setOnClickListener(this);

        mBtnVoice = (ImageView) findViewById(R.id.btnVoice);
        mBtnVoice.setOnClickListener(this);

        mBtnSpeak = (Button) findViewById(R.id.btnSpeak);
        mBtnSpeak.setOnTouchListener(this);

        mTxtMessage = (EditText) findViewById(R.id.txtMessage);
        // Any focus change, gained or lost, closes the more-box so it never sits under an open
        // keyboard.
        mTxtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // hide the more box
                hideMoreBox();
            }
        });

        mTxtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "a" shows the send button and hides the plus button; deleting
                // back to "" reverses it. Text that is only spaces counts as non-empty here.
                if (mTxtMessage.getText().toString().equals("")) {
                    mBtnSend.setVisibility(View.GONE);
                    mBtnPlus.setVisibility(View.VISIBLE);
                } else {
                    mBtnSend.setVisibility(View.VISIBLE);
                    mBtnPlus.setVisibility(View.GONE);
                }
            }
        });

        mBtnUploadPic = findViewById(R.id.btnUploadPic);
        mBtnUploadPic.setOnClickListener(this);

        mBtnCamera = findViewById(R.id.btnCamera);
        mBtnCamera.setOnClickListener(this);

        mBtnLbs = findViewById(R.id.btnLBS);
        mBtnLbs.setOnClickListener(this);

        // The edit box also gets the touch listener; onTouch returns false, so its normal focus
        // and keyboard handling still runs.
        mTxtMessage.setOnTouchListener(this);
        mRecordingBox = (LinearLayout) findViewById(R.id.recordBox);
        mRecordingImage = (ImageView) findViewById(R.id.recordingIcon);
    }

    // show/hide the talk more box
    private void showOrHideMoreBox() {
        // Opening order matters: clearFocus fires the focus listener, which calls hideMoreBox, so
        // the box must be made visible after it or it would close straight away. The mask is shown
        // so a tap on the list closes the box.
        if (mBoxMore.getVisibility() == View.GONE) {
            mListviewMask.setVisibility(View.VISIBLE);
            KeyboardUtil.hideKeyboard(this);
            mTxtMessage.clearFocus();
            scrollListToEnd();
            mBoxMore.setVisibility(View.VISIBLE);
            mBtnPlus.setImageResource(R.drawable.ic_chat_spread_2);
        } else {
            mBoxMore.setVisibility(View.GONE);
            mBtnPlus.setImageResource(R.drawable.ic_chat_spread);
        }
    }

    /**
     * Leaves the list mask as it is; only a touch on the mask hides it.
     */
    private void hideMoreBox() {
        mBoxMore.setVisibility(View.GONE);
        mBtnPlus.setImageResource(R.drawable.ic_chat_spread);
    }

    /**
     * Any id other than btnText or btnVoice changes nothing. Text mode shows the edit box and plus
     * button; audio mode hides the edit box, clears its text and closes the keyboard.
     */
    private void toggleInputMode(int btnId) {
        switch (btnId) {
            case R.id.btnText:
                mInputMode = INPUT_MODE_TEXT;
                mBtnSend.setVisibility(View.GONE);
                mBtnSpeak.setVisibility(View.GONE);
                mBtnVoice.setVisibility(View.VISIBLE);
                mBtnText.setVisibility(View.GONE);
                mTxtMessage.setVisibility(View.VISIBLE);
                mBtnPlus.setVisibility(View.VISIBLE);
                break;

            case R.id.btnVoice:
                mInputMode = INPUT_MODE_AUDIO;
                mBtnSend.setVisibility(View.GONE);
                mBtnSpeak.setVisibility(View.VISIBLE);
                mBtnVoice.setVisibility(View.GONE);
                mBtnText.setVisibility(View.VISIBLE);
                mTxtMessage.setVisibility(View.GONE);
                mTxtMessage.setText("");
                KeyboardUtil.hideKeyboard(this);
                break;
        }
    }

    private void showImageDetail(String resid) {
        Intent intent = new Intent(this, ViewImageActivity.class);
        if (resid.startsWith("file:")) {
            intent.putExtra("source_type", "local_file");
            intent.putExtra("file_path", resid);
        } else {
            intent.putExtra("source_type", "network");
            intent.putExtra("thumb_url", URLConstants.getImageThumbUrl(resid));
            intent.putExtra("image_url", URLConstants.getResourceUrl(resid));
        }
        startActivity(intent);
    }

    // 生成默认情况下msg的长按可执行操作
    private Map<String, OptionsDialog2.NameValuePair> createDefaultOperationsOfLongclick() {
        Map<String, OptionsDialog2.NameValuePair> operations = new HashMap<String, OptionsDialog2.NameValuePair>();
        operations.put("1", new OptionsDialog2.NameValuePair("复制文本", "1"));
        operations.put("2", new OptionsDialog2.NameValuePair("删除", "2"));
        operations.put("3", new OptionsDialog2.NameValuePair("重发", "3"));
        return operations;
    }

    // 显示listview的头部
    public void showListViewHeader() {
        mListHeaderViewContainer.setVisibility(View.VISIBLE);
    }

    public void hideListViewHeader() {
        mListHeaderViewContainer.setVisibility(View.GONE);
    }

    // 显示listview 尾部
    public void showListViewFooter() {
        mListFooterViewContainer.setVisibility(View.VISIBLE);
    }

    public void hideListViewFooter() {
        mListFooterViewContainer.setVisibility(View.GONE);
    }

    @Override
    public WorkgroupEntity getWorkgroupInfo() {
        return super.getWorkgroupInfo();
    }

    @Override
    public BaseAdapter getListAdapter() {
        return mAdapter;
    }

    @Override
    public ListView getListView() {
        return mListview;
    }

    @Override
    public List<MessageEntity> getDataList() {
        return mDatalist;
    }

    @Override
    public boolean onLongClick(View v) {
        int index = (Integer) v.getTag(R.id.msg_item_index);
        final MessageEntity message = (MessageEntity) mAdapter.getItem(index);

        Map<String, OptionsDialog2.NameValuePair> operations = createDefaultOperationsOfLongclick();
        int inout = message.getInout();
        final int status = message.getStatus();
        final String contentType = message.getContentType();

        // 收到的消息不需要有重发的操作
        if (inout == 0) {
            operations.remove("3");
        }

        // 如果消息内容不是文本，则不需要有复制文本的操作
        if (!contentType.equals("text")) {
            operations.remove("1");
        }

        // 只有状态为-1或0的消息才有删除的选项
        if (status != -1 && status != 0) {
            operations.remove("2");
        }

        // 如果消息的状态不是发送失败的都不用有重发的选项
        if (status != -1) {
            operations.remove("3");
        }

        // Example: an outgoing image with status 2 loses copy (not text), delete (status not -1 or
        // 0) and resend (status not -1), so no dialog opens and the long press is reported as not
        // handled.
        if (operations.isEmpty()) {
            return false;
        }

        // HashMap iteration order is not defined, so the list is built by key in the fixed order
        // copy, delete, resend.
        List<OptionsDialog2.NameValuePair> options = new ArrayList<OptionsDialog2.NameValuePair>();

        // 这里将所有的选项都移到list中
        if (operations.get("1") != null) {
            options.add(operations.get("1"));
        }

        if (operations.get("2") != null) {
            options.add(operations.get("2"));
        }

        if (operations.get("3") != null) {
            options.add(operations.get("3"));
        }

        // The dialog is anchored to the long-pressed view, and the listener closes over message
        // and contentType captured above.
        OptionsDialog2 optionsDialog = new OptionsDialog2(ChatActivity.this, v, "选择操作",
                options, new OptionsDialog2.OnSelectWithValueListener() {
            @Override
            public void onSeleted(String optionName, String valueCode) {
                // Resend is dispatched by content type.
                if ("3".equals(valueCode)) {// [[重发]]
                    // Content types other than these four, such as "system", are not resent.
                    if (contentType.equals("text")) {
                        resendTextMessage(message);
                    } else if (contentType.equals("image")) {
                        resendImageMessage(message);
                    } else if (contentType.equals("audio")) {
                        resendAudioMessage(message);
                    } else if (contentType.equals("gps")) {
                        resendGPSMessage(message);
                    }
                } else if ("1".equals(valueCode))//[[复制文本]]
                {
                    // Copies the raw message content; the copy option is only present for text
                    // messages.
                    ClipboardManager clip = (ClipboardManager) ChatActivity.this
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setText(message.getContent());
                } else if ("2".equals(valueCode))//[[删除]]
                {
                    // The database row is deleted first, then the same object is removed from the
                    // shared list and the adapter is told to redraw.
                    MessageDB.deleteMessage(message.getId());
                    mDatalist.remove(message);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        );

        optionsDialog.show();
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.listview_mask: {
                // A touch on the mask hides the mask, the keyboard if it is open, and the
                // more-box.
                mListviewMask.setVisibility(View.GONE);
                if (KeyboardUtil.isKeyboardShow(this)) {
                    KeyboardUtil.hideKeyboard(this);
                }
                hideMoreBox();
            }
            break;

            case R.id.txtMessage:
                // On press, a background thread waits 500 ms and then, on the UI thread, scrolls
                // to the last message and shows the mask. If the sleep is interrupted, it simply
                // continues early.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {

                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With a header at position 0, message i sits at position i +
                                    // 1, so mDatalist.size() is the last message. Example: with 3
                                    // messages, setSelection(3) selects the third message, not the
                                    // footer at 4.
                                    mListview.setSelection(mDatalist.size());
                                    mListviewMask.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }.start();
                }
                break;

            case R.id.btnSpeak: {
                // Press starts recording and the overlay animation; release stops both. Any other
                // touch action leaves the recording running.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LogUtil.debug(TAG, "start recording...");
                    mRecordingBox.setVisibility(View.VISIBLE);
                    ((AnimationDrawable) mRecordingImage.getBackground()).start();
                    AudioRecorder.getInstance().startRecord(null);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    LogUtil.debug(TAG, "stop recording...");
                    mRecordingBox.setVisibility(View.GONE);
                    ((AnimationDrawable) mRecordingImage.getBackground()).stop();
                    // Nothing is sent when the recorder returns no file. Otherwise the path and
                    // length in seconds go to the inherited sendAudioMessage.
                    AudioRecordItem recordItem = AudioRecorder.getInstance().stopRecord();
                    File recordFile = recordItem.getFile();
                    if (recordFile != null) {
                        sendAudioMessage(recordFile.getAbsolutePath(), recordItem.getTimeLengthInSec());
                        LogUtil.debug(TAG, "recordFile: " + recordFile.getAbsolutePath());
                    }
                }
            }
            break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_header_back:
                finish();
                break;
            case R.id.activity_header_right:
                InfoTip.show(this, "此功能还未添加");
                break;

            case R.id.btnVoice: {
                toggleInputMode(R.id.btnVoice);
                hideMoreBox();
            }
            break;

            case R.id.btnText: {
                toggleInputMode(R.id.btnText);
                hideMoreBox();
            }
            break;

            case R.id.btnSend:
                // Empty text is ignored. After sending, the field is cleared and the bar is reset
                // to text mode with the box closed.
                if (!mTxtMessage.getText().toString().equals("")) {
                    sendTextMessage(mTxtMessage.getText().toString());
                    mTxtMessage.setText("");
                    toggleInputMode(R.id.btnText);
                    hideMoreBox();
                }
                break;

            case R.id.btn_plus: {
                showOrHideMoreBox();
            }
            break;

            case R.id.btnCamera: {
                // The camera and gallery actions first reset the bar to text mode and close the
                // box, then leave the screen through startCameraCapture or the gallery intent.
                toggleInputMode(R.id.btnText);
                hideMoreBox();
                startCameraCapture();
            }
            break;

            case R.id.btnUploadPic: {
                toggleInputMode(R.id.btnText);
                hideMoreBox();
                IntentUtil.startPhotoGallery(this);
            }
            break;

            case R.id.btnLBS:
                    // Building the helper is the whole action; the instance is not kept. On
                    // success only the reverse-geocoded string is sent, and both outcomes restore
                    // text mode and close the box.
                    new LocationHelper(ChatActivity.this, new LocationHelper.OnLocationListener() {
                            @Override
                            public void onSuccess(String poiName,
                                                  String poiAddress, String reverseGeoLocation) {
                                sendGPSMessage(reverseGeoLocation);
                                toggleInputMode(R.id.btnText);
                                hideMoreBox();
                            }

                            @Override
                            public void onFailed(String failInfo) {

                                toggleInputMode(R.id.btnText);
                                hideMoreBox();
                            }
                        }
                    );
                break;

            case R.id.imgDisplayerIn:
                // Incoming image views are tagged with the message content and outgoing ones with
                // their display URI, so showImageDetail chooses between network and local file.
                showImageDetail((String) v.getTag());
                break;

            case R.id.imgGpsIn:
                // GPS views are tagged with the message content, which MapActivity receives as the
                // "latlng" extra.
                Intent intentGpsIn = new Intent(ChatActivity.this, MapActivity.class);
                intentGpsIn.putExtra("latlng", (String) v.getTag());
                startActivity(intentGpsIn);
                break;

            case R.id.btnAudioIn:
                // Audio buttons are tagged with the message's local file path for the inherited
                // startOrStopAudio.
                startOrStopAudio(v);
                break;

            case R.id.imgDisplayerOut:
                showImageDetail((String) v.getTag());
                break;

            case R.id.imgGpsOut: {
                Intent intent = new Intent(ChatActivity.this, MapActivity.class);
                intent.putExtra("latlng", (String) v.getTag());
                startActivity(intent);
            }
            break;

            case R.id.btnAudioOut:
                startOrStopAudio(v);
                break;
        }
    }

    @Override
    public int getPageSize() {
        return 10;
    }

    @Override
    public void onLoadHistoryMessage() {
        showListViewHeader();
    }

    @Override
    public void onLoadHistoryMessageFinish() {
        hideListViewHeader();
    }

    @Override
    public void onLoadNewMessage() {
        showListViewFooter();
    }

    @Override
    public void onLoadNewMessageFinish() {
        hideListViewFooter();
    }

    @Override
    public void onReceiveChatTargetName(String chatTargetName) {
        // The title view is looked up on each call rather than cached.
        TextView titleBar = (TextView) this.findViewById(R.id.activity_header_txt);
        titleBar.setText(chatTargetName);
    }

    /**
     * Adapter over mDatalist that uses the position as item id. Each row inflates one layout
     * holding the incoming, outgoing and system variants, and each bind hides the ones it does not
     * need.
     */
    class ChatAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(ChatActivity.this);

        @Override
        public int getCount() {
            return mDatalist.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MessageEntity msg = (MessageEntity) getItem(position);

            ViewHolder holder = null;
            // The ViewHolder is built once per inflated row and stored as its tag, so later binds
            // skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chat_msg_item, null);
                holder = new ViewHolder();
                holder.audioLengthIn = (TextView) convertView.findViewById(R.id.audioLengthIn);
                holder.audioLengthOut = (TextView) convertView.findViewById(R.id.audioLengthOut);
                holder.boxSystemMsg = convertView.findViewById(R.id.boxSystemMsg);
                holder.btnAudioIn = (Button) convertView.findViewById(R.id.btnAudioIn);
                holder.btnAudioOut = (Button) convertView.findViewById(R.id.btnAudioOut);
                holder.imgDisplayerIn = (ImageView) convertView.findViewById(R.id.imgDisplayerIn);
                holder.imgDisplayerOut = (ImageView) convertView.findViewById(R.id.imgDisplayerOut);
                holder.imgGpsIn = (ImageView) convertView.findViewById(R.id.imgGpsIn);
                holder.imgGpsOut = (ImageView) convertView.findViewById(R.id.imgGpsOut);
                holder.layoutImageIn = convertView.findViewById(R.id.layoutImageIn);
                holder.layoutImageOut = convertView.findViewById(R.id.layoutImageOut);
                holder.layoutIn = convertView.findViewById(R.id.layoutIn);
                holder.layoutOut = convertView.findViewById(R.id.layoutOut);
                holder.progressSending = (ProgressBar) convertView.findViewById(R.id.progressSending);
                holder.txtTextIn = (TextView) convertView.findViewById(R.id.txtTextIn);
                holder.txtTextOut = (TextView) convertView.findViewById(R.id.txtTextOut);
                holder.msgBubbleIn = (LinearLayout) convertView.findViewById(R.id.msgBubbleIn);
                holder.imgTargetAvator = (ImageView) convertView.findViewById(R.id.imgTargetAvator);
                holder.txtTargetName = (TextView) convertView.findViewById(R.id.txtTargetName);
                holder.txtSystemMsg = (TextView) convertView.findViewById(R.id.txtSystemMsg);
                holder.msgBubbleOut = (LinearLayout) convertView.findViewById(R.id.msgBubbleOut);
                holder.imgSelfAvator = (ImageView) convertView.findViewById(R.id.imgSelfAvator);
                holder.iconFailed = convertView.findViewById(R.id.iconFailed);
                holder.boxTime = convertView.findViewById(R.id.boxTime);
                holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int inout = msg.getInout();
            String contentType = msg.getContentType();

            // Visibility is set before data because setViewData can override it, for example
            // hiding the audio length when a message has none.
            processViewHolderViewStatus(holder, inout, contentType);

            setViewData(holder, position, msg, inout, contentType);
            return convertView;
        }

        /**
         * An inout of 0 means incoming; any other value takes the outgoing branch. Each
         * interactive view gets the message position under msg_item_index, which onLongClick reads
         * back.
         */
        private void setViewData(ViewHolder holder, int position, final MessageEntity msg, int inout, String contentType) {
            if (inout == 0) {
                holder.msgBubbleIn.setBackgroundResource(R.drawable.discuss_msg_bg_in);
                // Incoming avatars come from the sender's avatar id as a thumbnail URL; the view
                // is tagged with the sender.
                ImageLoadUtil.displayCircleImage(URLConstants.getImageThumbUrl(msg.getSenderAvatar()), holder.imgTargetAvator);
                holder.imgTargetAvator.setTag(msg.getSender());
                holder.imgTargetAvator.setOnClickListener(ChatActivity.this);

                if (contentType.equals("text")) {
                    holder.txtTextIn.setText(msg.getContent());
                    // The bubble gets the message as its plain tag and the position under
                    // msg_item_index. Clearing the click listener removes one a recycled row might
                    // still carry.
                    holder.msgBubbleIn.setTag(msg);
                    holder.msgBubbleIn.setTag(R.id.msg_item_index, position);
                    holder.msgBubbleIn.setOnClickListener(null);
                    holder.msgBubbleIn.setOnLongClickListener(ChatActivity.this);
                } else if (contentType.equals("image")) {
                    // The thumbnail of the content id is shown; the loading callbacks are all
                    // empty.
                    String thumbUrl = URLConstants.getImageThumbUrl(msg.getContent());
                    ImageLoadUtil.displayImage(thumbUrl, holder.imgDisplayerIn, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });

                    // Tagged with the raw content id, so a click opens the network branch of
                    // showImageDetail.
                    holder.imgDisplayerIn.setTag(msg.getContent());
                    holder.imgDisplayerIn.setTag(R.id.msg_item_index, position);
                    holder.imgDisplayerIn.setOnClickListener(ChatActivity.this);
                    holder.imgDisplayerIn.setOnLongClickListener(ChatActivity.this);
                } else if (contentType.equals("audio")) {

                    // While playing, the animated background is set and started; otherwise the
                    // static icon is restored.
                    if (msg.isAudioPlaying()) {
                        holder.btnAudioIn.setBackgroundResource(R.anim.audio_record);
                        ((AnimationDrawable) holder.btnAudioIn.getBackground()).start();
                    } else {
                        holder.btnAudioIn.setBackgroundResource(R.drawable.chat_v3);
                    }

                    // Unplayed audio gets the unread bubble background; passing resource 0 clears
                    // the background once it has been played.
                    if (!msg.isAudioPlayed()) {
                        holder.msgBubbleIn.setBackgroundResource(R.drawable.discuss_msg_bg_in_unread);
                    } else {
                        holder.msgBubbleIn.setBackgroundResource(0);
                    }

                    // A length of 0 hides the label, overriding the VISIBLE set earlier by
                    // processViewHolderViewStatus.
                    if (msg.getAudioLength() != 0) {
                        holder.audioLengthIn.setVisibility(View.VISIBLE);
                        holder.audioLengthIn.setText(TimeUtil.generatorTimeLengthForDisplay(msg.getAudioLength()));
                    } else {
                        holder.audioLengthIn.setVisibility(View.GONE);
                    }

                    holder.btnAudioIn.setTag(msg.getLocalResFilePath());
                    holder.btnAudioIn.setTag(R.id.msg_item_index, position);
                    holder.btnAudioIn.setOnClickListener(ChatActivity.this);
                    holder.btnAudioIn.setOnLongClickListener(ChatActivity.this);
                } else if (contentType.equals("gps")) {

                    // Incoming locations always show the same marker icon, and the sending and
                    // failed indicators are hidden.
                    holder.imgGpsIn.setImageResource(R.drawable.icon_me_marker);

                    holder.progressSending.setVisibility(View.GONE);
                    holder.iconFailed.setVisibility(View.GONE);

                    holder.imgGpsIn.setTag(msg.getContent());
                    holder.imgGpsIn.setTag(R.id.msg_item_index, position);
                    holder.imgGpsIn.setOnLongClickListener(ChatActivity.this);
                    holder.imgGpsIn.setOnClickListener(ChatActivity.this);
                } else if (contentType.equals("system")) {
                    // processViewHolderViewStatus already swapped layoutIn for boxSystemMsg, so
                    // only the text is set here.
                    holder.txtSystemMsg.setText(msg.getContent());
                }
            } else {
                // With no current user, an empty avatar id is passed to the thumbnail URL builder.
                UserInfo currUser = CurrentUserManager.getCurrentUser();
                String selfAvatorUrl = "";
                if (currUser != null) {
                    selfAvatorUrl = currUser.getAvatorId();
                }
                ImageLoadUtil.displayCircleImage(URLConstants.getImageThumbUrl(selfAvatorUrl), holder.imgSelfAvator);

                holder.msgBubbleOut.setBackgroundResource(R.drawable.discuss_msg_bg_out);

                if (contentType.equals("text")) {

                    holder.txtTextOut.setText(msg.getContent());

                    // Text status: 0 sent (no indicator), 1 sending (progress), -1 failed (icon).
                    // Any other value changes neither indicator here.
                    if (msg.getStatus() == 0)
                    {
                        holder.progressSending.setVisibility(View.GONE);
                        holder.iconFailed.setVisibility(View.GONE);
                    } else if (msg.getStatus() == 1)
                    {
                        holder.progressSending.setVisibility(View.VISIBLE);
                        holder.iconFailed.setVisibility(View.GONE);
                    } else if (msg.getStatus() == -1)//发送失败
                    {
                        holder.progressSending.setVisibility(View.GONE);
                        holder.iconFailed.setVisibility(View.VISIBLE);
                    }

                    // Outgoing text gets a long-press listener only; the bubble's click listener
                    // is not changed.
                    holder.msgBubbleOut.setTag(msg);
                    holder.msgBubbleOut.setTag(R.id.msg_item_index, position);

                    holder.msgBubbleOut.setOnLongClickListener(ChatActivity.this);

                } else if (contentType.equals("image")) {
                    String imgUrl = null;
                    // Without a local file, the placeholder drawable URI is shown; otherwise a
                    // file URI built from the path.
                    if (msg.getLocalResFilePath() == null) {
                        imgUrl = "drawable://" + R.drawable.default_img;
                    } else {
                        imgUrl = "file://" + msg.getLocalResFilePath();
                    }

                    ImageLoadUtil.displayImage(imgUrl, holder.imgDisplayerOut);

                    // Outgoing image status, as rendered here: 2 shows progress; 3 shows progress
                    // until it expires; 1 and 0 show neither; -1 shows the failed icon. The click
                    // tag holding the image URI is written for every status.
                    if (msg.getStatus() == 2)
                    {
                        holder.progressSending.setVisibility(View.VISIBLE);
                        holder.iconFailed.setVisibility(View.GONE);
                    } else if (msg.getStatus() == 3) {
                        // mark as failed once pending for more than two minutes
                        if (System.currentTimeMillis() - msg.getTimestamp() > 120000L) {
                            // The status is written both to the database and to the in-memory
                            // message, so later binds and onLongClick see -1, which offers delete
                            // and resend.
                            MessageDB.updateMsgStatus(msg.getId(), -1);
                            msg.setStatus(-1);
                            holder.progressSending.setVisibility(View.GONE);
                            holder.iconFailed.setVisibility(View.VISIBLE);
                        } else {
                            holder.progressSending.setVisibility(View.VISIBLE);
                            holder.iconFailed.setVisibility(View.GONE);
                        }
                    } else if (msg.getStatus() == 1)
                    {
                        holder.progressSending.setVisibility(View.GONE);
                        holder.iconFailed.setVisibility(View.GONE);
                    } else if (msg.getStatus() == 0)
                    {
                        holder.progressSending.setVisibility(View.GONE);
                        holder.iconFailed.setVisibility(View.GONE);
                    } else if (msg.getStatus() == -1)//发送失败
                    {
                        holder.progressSending.setVisibility(View.GONE);
                        holder.iconFailed.setVisibility(View.VISIBLE);
                    }

                    // The display URI becomes the click tag; the click listener itself was set in
                    // processViewHolderViewStatus.
                    holder.imgDisplayerOut.setTag(imgUrl);
                    holder.imgDisplayerOut.setTag(R.id.msg_item_index, position);
                    holder.imgDisplayerOut.setOnLongClickListener(ChatActivity.this);
                } else if (contentType.equals("audio")) {
                    // The length label and bubble background are reset first; only status 0 shows
                    // the length again.
                    holder.audioLengthOut.setVisibility(View.GONE);
                    holder.msgBubbleOut.setBackgroundResource(0);

                    // Audio uses the same expiry as images, but status 1 shows progress here,
                    // while for images it shows neither indicator.
                    if (msg.getStatus() == 2)
                    {
                        holder.progressSending.setVisibility(View.VISIBLE);
                        holder.iconFailed.setVisibility(View.GONE);
                    } else if (msg.getStatus() == 3) {
                        if (System.currentTimeMillis() - msg.getTimestamp() > 120000L) {
                            MessageDB.updateMsgStatus(msg.getId(), -1);
                            msg.setStatus(-1);
                            holder.progressSending.setVisibility(View.GONE);
                            holder.iconFailed.setVisibility(View.VISIBLE);
                        } else {
                            holder.progressSending.setVisibility(View.VISIBLE);
                            holder.iconFailed.setVisibility(View.GONE);
                        }
                    } else if (msg.getStatus() == 1)
                    {
                        holder.progressSending.setVisibility(View.VISIBLE);
                        holder.iconFailed.setVisibility(View.GONE);
                    } else if (msg.getStatus() == 0)
                    {
                        holder.progressSending.setVisibility(View.GONE);
                        holder.iconFailed.setVisibility(View.GONE);

                        // The play-state background is chosen only for status 0; other statuses
                        // keep the previous background or set their own.
                        if (msg.isAudioPlaying()) {
                            holder.btnAudioOut.setBackgroundResource(R.anim.audio_record_out);
                            ((AnimationDrawable) holder.btnAudioOut.getBackground()).start();
                        } else {
                            holder.btnAudioOut.setBackgroundResource(R.drawable.chat_v3);
                        }

                        if (msg.getAudioLength() != 0) {
                            holder.audioLengthOut.setVisibility(View.VISIBLE);
                            holder.audioLengthOut.setText(TimeUtil.generatorTimeLengthForDisplay(msg.getAudioLength()));
                        }
                    } else if (msg.getStatus() == -1)//发送失败
                    {
                        // A failed message gets the animated background. It is started only if the
                        // message is playing and the animation is not yet running; otherwise it is
                        // stopped.
                        holder.btnAudioOut.setBackgroundResource(R.anim.audio_record_out);
                        AnimationDrawable anim = (AnimationDrawable) holder.btnAudioOut.getBackground();
                        holder.progressSending.setVisibility(View.GONE);
                        holder.iconFailed.setVisibility(View.VISIBLE);

                        if (msg.isAudioPlaying() && !anim.isRunning()) {
                            ((AnimationDrawable) holder.btnAudioOut.getBackground()).start();
                        } else {
                            ((AnimationDrawable) holder.btnAudioOut.getBackground()).stop();
                        }
                    }

                    // The local file path is the click tag that startOrStopAudio receives.
                    holder.btnAudioOut.setTag(msg.getLocalResFilePath());
                    holder.btnAudioOut.setTag(R.id.msg_item_index, position);
                    holder.btnAudioOut.setOnClickListener(ChatActivity.this);
                    holder.btnAudioOut.setOnLongClickListener(ChatActivity.this);
                } else if (contentType.equals("gps")) {
                    // Outgoing locations follow the same status rules as outgoing audio for
                    // progress and the failed icon, including the two-minute expiry.
                    holder.imgGpsOut.setImageResource(R.drawable.icon_me_marker);

                    if (msg.getStatus() == 2)
                    {
                        holder.progressSending.setVisibility(View.VISIBLE);
                        holder.iconFailed.setVisibility(View.GONE);
                    } else if (msg.getStatus() == 3) {
                        if (System.currentTimeMillis() - msg.getTimestamp() > 120000L) {
                            MessageDB.updateMsgStatus(msg.getId(), -1);
                            msg.setStatus(-1);
                            holder.progressSending.setVisibility(View.GONE);
                            holder.iconFailed.setVisibility(View.VISIBLE);
                        } else {
                            holder.progressSending.setVisibility(View.VISIBLE);
                            holder.iconFailed.setVisibility(View.GONE);
                        }
                    } else if (msg.getStatus() == 1)
                    {
                        holder.progressSending.setVisibility(View.VISIBLE);
                        holder.iconFailed.setVisibility(View.GONE);
                    } else if (msg.getStatus() == 0)
                    {
                        holder.progressSending.setVisibility(View.GONE);
                        holder.iconFailed.setVisibility(View.GONE);
                    } else if (msg.getStatus() == -1)//发送失败
                    {
                        holder.progressSending.setVisibility(View.GONE);
                        holder.iconFailed.setVisibility(View.VISIBLE);
                    }

                    // The content is the click tag, which MapActivity receives as "latlng".
                    holder.imgGpsOut.setTag(msg.getContent());
                    holder.imgGpsOut.setTag(R.id.msg_item_index, position);
                    holder.imgGpsOut.setOnLongClickListener(ChatActivity.this);
                    holder.imgGpsOut.setOnClickListener(ChatActivity.this);
                }
            }

            // A message without a display time hides the time box, so only some rows show a
            // timestamp.
            if (msg.getDisplayTime() != null) {
                holder.boxTime.setVisibility(View.VISIBLE);
                holder.txtTime.setText(msg.getDisplayTime());
            } else {
                holder.boxTime.setVisibility(View.GONE);
            }
        }

        /**
         * Only sets which sub-views are visible for the direction and content type, plus some
         * click listeners; setViewData fills them in afterwards.
         */
        private void processViewHolderViewStatus(ViewHolder holder, int inout, String contentType) {
            if (inout == 0) {
                holder.layoutIn.setVisibility(View.VISIBLE);
                holder.layoutOut.setVisibility(View.GONE);
                holder.boxSystemMsg.setVisibility(View.GONE);

                // Each incoming branch shows exactly one content view and hides the others, so a
                // recycled row cannot show two contents.
                if (contentType.equals("text")) {
                    holder.txtTextIn.setVisibility(View.VISIBLE);

                    holder.layoutImageIn.setVisibility(View.GONE);
                    holder.imgGpsIn.setVisibility(View.GONE);

                    holder.btnAudioIn.setVisibility(View.GONE);
                    holder.audioLengthIn.setVisibility(View.GONE);
                } else if (contentType.equals("image")) {
                    holder.txtTextIn.setVisibility(View.GONE);

                    holder.layoutImageIn.setVisibility(View.VISIBLE);
                    holder.imgGpsIn.setVisibility(View.GONE);

                    holder.btnAudioIn.setVisibility(View.GONE);
                    holder.audioLengthIn.setVisibility(View.GONE);

                    holder.imgDisplayerIn.setOnClickListener(ChatActivity.this);
                } else if (contentType.equals("gps")) {
                    holder.txtTextIn.setVisibility(View.GONE);
                    holder.layoutImageIn.setVisibility(View.GONE);
                    holder.imgGpsIn.setVisibility(View.VISIBLE);
                    holder.btnAudioIn.setVisibility(View.GONE);
                    holder.audioLengthIn.setVisibility(View.GONE);
                    holder.imgDisplayerIn.setOnClickListener(ChatActivity.this);
                } else if (contentType.equals("audio")) {
                    holder.txtTextIn.setVisibility(View.GONE);
                    holder.layoutImageIn.setVisibility(View.GONE);
                    holder.imgGpsIn.setVisibility(View.GONE);
                    holder.btnAudioIn.setVisibility(View.VISIBLE);
                    holder.audioLengthIn.setVisibility(View.VISIBLE);
                    holder.btnAudioIn.setOnClickListener(ChatActivity.this);
                } else if (contentType.equals("system")) {
                    holder.layoutIn.setVisibility(View.GONE);
                    holder.boxSystemMsg.setVisibility(View.VISIBLE);
                }
            } else {
                // Outgoing types mirror the incoming ones; there is no system branch, so an
                // outgoing message of any other type keeps the recycled visibility.
                holder.layoutIn.setVisibility(View.GONE);
                holder.layoutOut.setVisibility(View.VISIBLE);
                holder.boxSystemMsg.setVisibility(View.GONE);

                if (contentType.equals("text")) {
                    holder.txtTextOut.setVisibility(View.VISIBLE);
                    holder.layoutImageOut.setVisibility(View.GONE);
                    holder.imgGpsOut.setVisibility(View.GONE);
                    holder.btnAudioOut.setVisibility(View.GONE);
                    holder.audioLengthOut.setVisibility(View.GONE);
                    // Progress is hidden for text here, and setViewData shows it again for status
                    // 1.
                    holder.progressSending.setVisibility(View.GONE);
                } else if (contentType.equals("image")) {
                    holder.txtTextOut.setVisibility(View.GONE);
                    holder.layoutImageOut.setVisibility(View.VISIBLE);
                    holder.imgGpsOut.setVisibility(View.GONE);
                    holder.btnAudioOut.setVisibility(View.GONE);
                    holder.audioLengthOut.setVisibility(View.GONE);
                    holder.imgDisplayerOut.setOnClickListener(ChatActivity.this);
                } else if (contentType.equals("gps")) {
                    holder.txtTextOut.setVisibility(View.GONE);
                    holder.layoutImageOut.setVisibility(View.GONE);
                    holder.imgGpsOut.setVisibility(View.VISIBLE);
                    holder.btnAudioOut.setVisibility(View.GONE);
                    holder.audioLengthOut.setVisibility(View.GONE);
                    holder.imgDisplayerOut.setOnClickListener(ChatActivity.this);
                } else if (contentType.equals("audio")) {
                    holder.txtTextOut.setVisibility(View.GONE);
                    holder.layoutImageOut.setVisibility(View.GONE);
                    holder.imgGpsOut.setVisibility(View.GONE);
                    holder.btnAudioOut.setVisibility(View.VISIBLE);
                    holder.audioLengthOut.setVisibility(View.VISIBLE);
                    holder.btnAudioOut.setOnClickListener(ChatActivity.this);
                }
            }
        }

        /**
         * Holds one row's sub-views, filled once in getView. progressSending and iconFailed are
         * shared by all outgoing content types.
         */
        class ViewHolder {
            TextView txtTargetName;
            TextView txtTextIn;
            ImageView imgDisplayerIn;
            LinearLayout msgBubbleIn;
            View layoutImageIn;

            TextView txtTextOut;
            ImageView imgDisplayerOut;
            LinearLayout msgBubbleOut;
            View layoutImageOut;

            TextView txtSystemMsg;
            ImageView imgTargetAvator;
            ImageView imgSelfAvator;
            ImageView imgGpsIn;
            ImageView imgGpsOut;
            View iconFailed;

            View layoutIn;
            View layoutOut;
            View boxSystemMsg;

            TextView txtTime;
            View boxTime;

            ProgressBar progressSending;

            Button btnAudioIn;
            TextView audioLengthIn;
            Button btnAudioOut;
            TextView audioLengthOut;
        }
    }
}
