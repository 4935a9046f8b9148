/*
 * Runs the second step of a live-help request inside the AskNorrozaLive activity. The user picks a
 * purpose, types a description of at most 100 characters, can attach a picture from the camera or
 * gallery, and then sends. onCreate reads the stored user id, settles storage permission, picks a
 * camera output file and fetches the request id from the host. onCreateView wires every view and
 * builds the static getStep2FragmentHandler, whose messages 0, 1 and 2 hide, pop in and start
 * pulsing an incoming-call icon. Sending hands the text and purpose to the host activity, which
 * performs the post.
 */
package com.norroza.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norroza.AskNorrozaLive;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseFragment;
import com.norroza.config.NorrozaConfig;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;

/**
 * The host activity must be an AskNorrozaLive, because of the casts below. It must also implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
public class AskNorrozaLive_Step2Fragment extends NorrozaBaseFragment {

    /**
     * Assigned in each onCreateView, so it always refers to the handler built for the most
     * recently created view. Message 0 shrinks the icon and stops the pulse, 1 makes it visible
     * and grows it, and 2 starts the pulse after the pop-in delay.
     */
    public static Handler getStep2FragmentHandler;

    private final String TAG = "ASK_LIVE_HELP_STEP2_FRAGMENT";

    private final int ASK_QUESTION = 0;
    /**
     * These codes go to getActivity().startActivityForResult, so the results reach the activity's
     * onActivityResult, not this fragment's.
     */
    private final int CHOOSE_PICTURE_FROM_CAMERA_ACTION = 1;
    private final int CHOOSE_PICTURE_FROM_GALLERY_ACTION = 2;

    private OnFragmentInteractionListener mListener;

    ImageView incomingCallImageview;

    TextView sendTextView;
    TextView situationDescriptionWarningTooLongTextView;
    TextView situationDescriptionWatcherNumberTextView;

    EditText situationDescriptionEditText;

    /**
     * When true, tapping the gallery icon shows the picture-exception dialog instead of the source
     * picker.
     */
    private boolean isAttachPicture = false;

    ImageButton pictureImageButton;
    ImageView attachGalleryImageView;
    boolean isStoragePermissionGranted;
    /**
     * File the camera app is told to write its full-size image into. It is set in onCreate only
     * when storage permission is already granted at that moment.
     */
    private File cameraFile;
    private String picturePath = null;
    boolean isCameraPermissionGranted;

    private String userId;
    private String request_id = "";

    /**
     * Both values are parsed with Integer.parseInt in the attach click, so they must hold decimal
     * integers or a NumberFormatException is thrown. With the defaults the test is 10 < 0, which
     * is false, so the picker path is taken.
     */
    private String min_points_needed = "0";
    private String chooseCredits = "10";

    private int screenWidth;

    /**
     * The limit is inclusive: 100 characters keeps send enabled, and 101 disables it.
     */
    private int situationDescriptionMaxCharactersNumber = 100;

    RadioButton situationLiveAssitanceRadioButton;
    RadioButton situationLanguagePracticeRadioButton;
    RadioButton situationOtherRadioButton;
    /**
     * One of "assistance", "practice" or "other", set by the three radio buttons and handed to the
     * host on send.
     */
    private String situationPurpose = "assistance"; // by default;

    /**
     * Durations are in milliseconds. The pop-in and pop-out take 200, and each half of the pulse
     * takes 500.
     */
    private int incomingCallPopupAnimationSpeed = 200;
    private int incomingCallShakingAnimationSpeed = 500;
    private float scaleInRatio = 1.1f;
    /**
     * Flipped on every run of the pulse runnable, so scale-up and scale-down steps alternate.
     */
    private boolean isScaleInDirection = true;

    /**
     * Returns a fragment with no arguments attached.
     */
    public static AskNorrozaLive_Step2Fragment newInstance() {
        AskNorrozaLive_Step2Fragment fragment = new AskNorrozaLive_Step2Fragment();
        Bundle args = new Bundle();
        return fragment;
    }

    public AskNorrozaLive_Step2Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records in the host's static field which step is on screen.
        AskNorrozaLive.actualFragment = "step_2_fragment";
        // Keeps the soft keyboard hidden when the step opens, until the user focuses the text
        // field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (getArguments() != null) {

        }

        // An empty string is used when no id is stored under USER_DATA.
        SharedPreferences userInfos = getActivity().getSharedPreferences("USER_DATA",  Context.MODE_PRIVATE);
        userId = userInfos.getString("USER_NORROZA_ID", "");

        // From API 23 the permission must be granted at runtime; below that it is granted at
        // install. The request below is asynchronous, so while it is pending the flag stays false
        // for this pass and no camera file is chosen.
        if(Build.VERSION.SDK_INT >=23){
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                NorrozaApplication.log_i(TAG, "checkSelfPermission STORAGE - NOT GRANTED");

                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - true");
                    utilities.createPermissionExplanationDialog(getActivity());

                } else {

                    NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - false");
                    // Requested through the activity with request code 5. This fragment's
                    // onRequestPermissionsResult handles only code 0.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);

                }

            }
            else {
                NorrozaApplication.log_i(TAG, "checkSelfPermission STORAGE - GRANTED");
                isStoragePermissionGranted = true;
            }
        }
        else {
            isStoragePermissionGranted = true;
        }

        if(isStoragePermissionGranted) {

            // Uses a fixed name in the external temp folder when external storage is available,
            // otherwise a file of the same name in internal temp storage.
            if (utilities.isExternalStorageAvailable()) {
                utilities.createNorrozaExternalTempFolder();
                cameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPASQCAMERA_.jpg");
            } else {
                cameraFile = utilities.createLineappInternalTempFile(getActivity().getApplicationContext(), "LINQAPPASQCAMERA_.jpg");
            }

        }

        // This cast requires the host activity to be AskNorrozaLive.
        request_id = ((AskNorrozaLive) getActivity()).getRequestId();
        NorrozaApplication.log_i(TAG, request_id);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_ask_live_help_step2, container, false);

        // Each lookup assumes the inflated layout contains the id; a missing id would give null
        // and fail at the first use below.
        incomingCallImageview = (ImageView) layout.findViewById(R.id.ask_live_help_step2_fragment_incoming_call_imageView);
        situationLiveAssitanceRadioButton = (RadioButton) layout.findViewById(R.id.ask_live_help_step2_live_assistance_radiobutton);
        situationLanguagePracticeRadioButton = (RadioButton) layout.findViewById(R.id.ask_live_help_step2_language_practice_radiobutton);
        situationOtherRadioButton = (RadioButton) layout.findViewById(R.id.ask_live_help_step2_other_radiobutton);
        situationDescriptionWatcherNumberTextView = (TextView) layout.findViewById(R.id.ask_live_help_step2_edittext_watcher_number_textview);
        situationDescriptionEditText = (EditText) layout.findViewById(R.id.ask_live_help_step2_edittext);
        attachGalleryImageView = (ImageView) layout.findViewById(R.id.ask_live_help_step2_attachement_gallery_imageview);
        pictureImageButton = (ImageButton) layout.findViewById(R.id.ask_live_help_step2_picture_imagebutton);
        situationDescriptionWarningTooLongTextView = (TextView) layout.findViewById(R.id.ask_live_help_step2_edittext_warning_too_long_textview);
        situationDescriptionWarningTooLongTextView.setVisibility(View.INVISIBLE);
        sendTextView = (TextView) layout.findViewById(R.id.ask_live_help_step2_send_textview);

        // The icon starts hidden and at scale 0, so message 1 can make it visible and grow it from
        // nothing to full size.
        incomingCallImageview.setVisibility(View.INVISIBLE);

        // The pivot is 50 pixels in from the top-left corner, so scaling is centred on that point
        // rather than on the view's middle.
        ViewHelper.setPivotX(incomingCallImageview, 50);
        ViewHelper.setPivotY(incomingCallImageview, 50);

        ViewHelper.setScaleX(incomingCallImageview, 0);
        ViewHelper.setScaleY(incomingCallImageview, 0);

        // A self-rescheduling pulse. Each run starts a 500 ms animation, toward 1.1 or back to 1,
        // and reposts itself after 500 ms, so one full grow-and-shrink takes 1000 ms. For example,
        // it grows at t=0, shrinks at t=500 and grows again at t=1000. The loop only ends when
        // message 0 removes pending posts.
        final Handler scalingAnimHandler = new Handler();
        final Runnable scalingAnimRunnable = new Runnable() {

            @Override
            public void run() {

                if (isScaleInDirection) {
                    NorrozaApplication.log_i(TAG, "scaleIn animation");
                    ViewPropertyAnimator.animate(incomingCallImageview)
                            .scaleX(scaleInRatio)
                            .scaleY(scaleInRatio)
                            .setDuration(incomingCallShakingAnimationSpeed)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .start();
                }
                else {
                    NorrozaApplication.log_i(TAG, "scaleOut animation");
                    ViewPropertyAnimator.animate(incomingCallImageview)
                            .scaleX(1)
                            .scaleY(1)
                            .setDuration(incomingCallShakingAnimationSpeed)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .start();
                }

                isScaleInDirection = !isScaleInDirection;

                // Reschedule the same Runnable after one shaking animation period
                scalingAnimHandler.postDelayed(this, incomingCallShakingAnimationSpeed);
            }
        };

        // The icon acts only when the network check passes. It hides the keyboard, shrinks the
        // icon, notes this step as the one to return to, and asks the host to add the
        // incoming-call fragment.
        incomingCallImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (utilities.isConnectedToNetwork(getActivity(), getActivity().findViewById(R.id.ask_live_help_relativelayout), true)) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                    // This must come after the handler has been assigned at the end of
                    // onCreateView, which is always true by the time a click can happen.
                    getStep2FragmentHandler.sendEmptyMessage(0);

                    AskNorrozaLive.fragmentBeforeIncomingCall = "step_2_fragment";
                    ((AskNorrozaLive) getActivity()).callAddIncomeCallFragment();

                }

            }
        });

        situationLiveAssitanceRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                situationPurpose = "assistance";

            }
        });

        situationLanguagePracticeRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                situationPurpose = "practice";

            }
        });

        situationOtherRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                situationPurpose = "other";

            }
        });

        // Only afterTextChanged does work: it runs after every edit with the full current text.
        situationDescriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                int count = s.length();

                // For example, 37 typed characters show as "37 / 100".
                situationDescriptionWatcherNumberTextView.setText(count + " / " + situationDescriptionMaxCharactersNumber);

                // At 101 characters the counter turns red, the warning appears, and send is
                // disabled and drawn at half opacity. Deleting back to 100 restores the secondary
                // text colour, hides the warning and re-enables send.
                if (count > situationDescriptionMaxCharactersNumber) {

                    situationDescriptionWatcherNumberTextView.setTextColor(Color.RED);
                    situationDescriptionWarningTooLongTextView.setVisibility(View.VISIBLE);
                    sendTextView.setEnabled(false);
                    ViewHelper.setAlpha(sendTextView, 0.5f);

                }
                else {

                    situationDescriptionWatcherNumberTextView.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.colorSecondaryText));
                    situationDescriptionWarningTooLongTextView.setVisibility(View.INVISIBLE);
                    sendTextView.setEnabled(true);
                    ViewHelper.setAlpha(sendTextView, 1);

                }

            }
        });

        attachGalleryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The credit check comes first; the attached-picture check and the picker are
                // reached only when there are enough credits.
                if (Integer.parseInt(chooseCredits) < Integer.parseInt(min_points_needed)) {

                    createAttachFileNotEnoughCreditsAlertDialog();

                }
                else {
                    if (isAttachPicture) {

                        createAttachFileExceptionAlertDialog(1);

                    }
                    else {

                        // The device camera check is taken before building the dialog, because it
                        // decides whether the camera entry is offered.
                        boolean deviceHasCamera = utilities.checkDeviceCamera(getActivity().getApplicationContext());

                        final MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
                        materialDialog.iconRes(R.drawable.ic_menu_gallery);
                        materialDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.attach_picture_from_string));

                        // Any permission request made here is asynchronous. This same tap
                        // continues with whatever value the camera flag already holds, and the
                        // reply arrives later through a permissions callback.
                        if(Build.VERSION.SDK_INT >=23) {

                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                                NorrozaApplication.log_i(TAG, "checkSelfPermission CAMERA - NOT GRANTED");

                                // Should we show an explanation?
                                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                        Manifest.permission.CAMERA)) {

                                    NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - true");

                                    utilities.createPermissionExplanationDialog(getActivity());

                                } else {

                                    // No explanation needed, we can request the permission.

                                    NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - false");

                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{Manifest.permission.CAMERA},
                                            0);
                                }

                            } else {
                                NorrozaApplication.log_i(TAG, "checkSelfPermission CAMERA - GRANTED");
                                isCameraPermissionGranted = true;
                            }

                        }
                        else {
                            isCameraPermissionGranted = true;
                        }

                        // The camera entry appears only with a camera, the camera flag, and the
                        // host's static storage flag, not this fragment's own field. Otherwise
                        // only the gallery is listed.
                        if (deviceHasCamera && isCameraPermissionGranted && AskNorrozaLive.isStoragePermissionGranted) {

                            final CharSequence[] itemsWithCamera = {getActivity().getApplicationContext().getResources().getString(R.string.camera_string), getActivity().getApplicationContext().getResources().getString(R.string.gallery_string)};
                            materialDialog.items(itemsWithCamera);
                            materialDialog.listSelector(R.drawable.custom_ripple_background_white);
                            materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {

                                    // The chosen item is matched by its label text against the
                                    // resource string rather than by index, so the two lists stay
                                    // correct whatever order they use.
                                    if (itemsWithCamera[which].equals(getActivity().getApplicationContext().getResources().getString(R.string.camera_string))) {

                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // EXTRA_OUTPUT makes the camera app write the full image
                                        // to cameraFile instead of returning a thumbnail in the
                                        // result.
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));

                                        getActivity().startActivityForResult(intent, CHOOSE_PICTURE_FROM_CAMERA_ACTION);

                                    } else if (itemsWithCamera[which].equals(getActivity().getApplicationContext().getResources().getString(R.string.gallery_string))) {

                                        // Picks from images on external storage, shown through a
                                        // chooser titled "Select File".
                                        Intent intent = new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        intent.setType("image/*");
                                        getActivity().startActivityForResult(
                                                Intent.createChooser(intent, "Select File"),
                                                CHOOSE_PICTURE_FROM_GALLERY_ACTION);

                                    }
                                }
                            });

                        } else {

                            final CharSequence[] itemsWithoutCamera = {getActivity().getApplicationContext().getResources().getString(R.string.gallery_string)};
                            materialDialog.items(itemsWithoutCamera);
                            materialDialog.listSelector(R.drawable.custom_ripple_background_white);
                            materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {

                                    // The list holds just the gallery label, so the only valid
                                    // selection leads to the pick intent.
                                    if (itemsWithoutCamera[which].equals(getActivity().getApplicationContext().getResources().getString(R.string.gallery_string))) {

                                        Intent intent = new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        intent.setType("image/*");
                                        getActivity().startActivityForResult(
                                                Intent.createChooser(intent, "Select File"),
                                                CHOOSE_PICTURE_FROM_GALLERY_ACTION);

                                    }

                                }
                            });

                        }

                        materialDialog.show();

                    }
                }
            }
        });

        // The watcher disables this view above 100 characters, so taps reach this listener only
        // with text at or below the limit.
        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text and purpose must be set on the host before
                // callLiveHelpRequestDetailsPost, which is called right after them.
                if (utilities.isConnectedToNetwork(getActivity(), getActivity().findViewById(R.id.ask_live_help_relativelayout), true)) {

                    ((AskNorrozaLive) getActivity()).setSituationText(situationDescriptionEditText.getText().toString());
                    ((AskNorrozaLive) getActivity()).setSituationPurpose(situationPurpose);
                    ((AskNorrozaLive) getActivity()).callLiveHelpRequestDetailsPost();

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    // Shrinks the incoming-call icon and stops its pulse once the request is
                    // handed off.
                    getStep2FragmentHandler.sendEmptyMessage(0);

                }

            }
        });

        // Created on the main thread with the default constructor, so it is bound to the main
        // looper and can touch the views directly.
        getStep2FragmentHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:
                    {
                        NorrozaApplication.log_i(TAG, "hideIncomingCallImageView");
                        // Removes every pending post of the pulse runnable, so one message 0 stops
                        // all pulse chains. The shrink then takes the icon to scale 0 over 200 ms,
                        // while it stays VISIBLE.
                        scalingAnimHandler.removeCallbacks(scalingAnimRunnable);
                        ViewPropertyAnimator.animate(incomingCallImageview)
                                .scaleX(0)
                                .scaleY(0)
                                .setDuration(incomingCallPopupAnimationSpeed)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .start();
                        break;
                    }
                    case 1:
                    {
                        NorrozaApplication.log_i(TAG, "displayIncomingCallImageView");
                        // Visibility must be set before the grow, because the icon starts
                        // INVISIBLE.
                        incomingCallImageview.setVisibility(View.VISIBLE);
                        ViewPropertyAnimator.animate(incomingCallImageview)
                                .scaleX(1)
                                .scaleY(1)
                                .setDuration(incomingCallPopupAnimationSpeed)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .start();
                        break;
                    }
                    case 2:
                    {
                        // Waits one pop-in duration (200 ms) so the pulse begins after message 1's
                        // grow has finished. Each message 2 starts another self-reposting chain,
                        // so it should be sent once per pop-in.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                NorrozaApplication.log_i(TAG, "begin infinite scaling animation");
                                scalingAnimHandler.post(scalingAnimRunnable);
                            }
                        }, incomingCallPopupAnimationSpeed);
                        break;
                    }
                }
            }
        };

        return layout;
    }

    /**
     * Type 0 gives the audio texts and type 1 the picture texts; any other value shows only the
     * icon and OK. In this file it is called only with 1.
     */
    private void createAttachFileExceptionAlertDialog(int type) {

        MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
        materialDialog.iconRes(android.R.drawable.ic_dialog_info);

        switch (type) {

            case 0:{

                materialDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.attach_audio_exception_title_string));
                materialDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.attach_audio_exception_message_string));

                break;
            }

            case 1:{

                materialDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.attach_picture_exception_title_string));
                materialDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.attach_picture_exception_message_string));

                break;
            }

            default : break;

        }

        materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(android.R.string.ok));
        materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
        materialDialog.buttonRippleColorRes(R.color.dialogRipple);

        materialDialog.show();

    }

    /**
     * The message string is formatted with min_points_needed, so the dialog shows the number of
     * points required.
     */
    private void createAttachFileNotEnoughCreditsAlertDialog() {

        MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
        materialDialog.iconRes(android.R.drawable.ic_dialog_info);

        materialDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.ask_question_attach_file_sorry_can_not_attach_file_exception_title_string));
        materialDialog.content(getString(R.string.ask_question_attach_file_sorry_can_not_attach_file_exception_message_string, min_points_needed));

        materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(android.R.string.ok));
        materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
        materialDialog.buttonRippleColorRes(R.color.dialogRipple);

        materialDialog.show();

    }

    /**
     * Needs the fragment's view to exist, because it looks up the button again through getView().
     * It shows the bitmap in the button and keeps the path given.
     */
    public void setAttachGalleryImageViewPicture(Bitmap bitmap, String picturePath) {

        pictureImageButton = (ImageButton) getView().findViewById(R.id.ask_live_help_step2_picture_imagebutton);
        pictureImageButton.setVisibility(View.VISIBLE);
        pictureImageButton.setImageBitmap(bitmap);

        this.picturePath = picturePath;

    }

    /**
     * Forwards to the host only while attached; after onDetach the listener is null and the call
     * does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a ClassCastException naming the activity if it does not implement the
     * listener interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Cancelled requests arrive with empty arrays and are ignored. Only request code 0, the
        // camera, is handled, using the first result.
        if(grantResults.length > 0){
            switch (requestCode) {
                case 0: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        isCameraPermissionGranted = true;

                    }
                    else {

                        isCameraPermissionGranted = false;

                    }
                    break;
                }

            }
        }

    }

    /**
     * Implemented by the host activity so this fragment can pass a Uri up through onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
