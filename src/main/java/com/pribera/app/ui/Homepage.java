/*
 * Home-tab fragment that starts capture apps for a photo, a video or an audio recording and hands
 * each result to WorksRegister; it also opens the text registration and upload screens directly.
 * For photos it picks the output file itself, shares it through a FileProvider URI and remembers
 * the path in photoPath. That path is saved in the instance state so it survives the fragment
 * being rebuilt while the camera runs. onActivityResult reads each request code differently: a
 * file path for photos, the returned URI for video, and a path resolved by MediaPathUtil for
 * audio.
 */
package com.pribera.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.pribera.app.R;
import com.pribera.app.util.MediaPathUtil;

import java.io.File;

/**
 * 登记首页：拍照、录像、录音、文字登记、上传文件
 */
public class Homepage extends Fragment {
    /**
     * getUriForFile only accepts an authority that a FileProvider declared by the app serves; any
     * other value makes it throw.
     */
    private static final String AUTHORITY = "com.pribera.app.fileprovider";
    private static final int REQUEST_PHOTO = 1;//拍照
    private static final int REQUEST_VIDEO = 2;//录像
    private static final int REQUEST_AUDIO = 3;//录音

    private String photoPath;//拍照保存的文件路径

    public static Homepage newInstance() {
        Homepage fragment = new Homepage();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.homepage, container, false);
        // The activity holding this fragment can be destroyed while the camera app is in front.
        // Without restoring the path here, onActivityResult would see null and drop the photo.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath");
        }

        Button takePhoto = (Button) view.findViewById(R.id.takePhoto);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Naming the file by the current milliseconds gives each shot its own name in the
                // external cache directory, e.g. 1500000000000.jpg.
                File file = new File(getActivity().getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
                photoPath = file.getAbsolutePath();
                Uri uri = FileProvider.getUriForFile(getActivity(), AUTHORITY, file);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // Without the write grant the camera app could not write into the content URI it
                // was given.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_PHOTO);
            }
        });

        Button recordVideo = (Button) view.findViewById(R.id.recordVideo);
        recordVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video and audio intents pass no output location, so the capture app chooses
                // where the file goes and returns its URI in the result data.
                startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_VIDEO);
            }
        });

        Button recordAudio = (Button) view.findViewById(R.id.recordAudio);
        recordAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), REQUEST_AUDIO);
            }
        });

        Button textRegister = (Button) view.findViewById(R.id.textRegister);
        textRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TextRegister.class);
                startActivity(intent);
            }
        });

        Button uploadWorks = (Button) view.findViewById(R.id.uploadWorks);
        uploadWorks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UploadWorks.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", photoPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture ends here without opening WorksRegister.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Intent intent = new Intent(getActivity(), WorksRegister.class);
        switch (requestCode) {
            case REQUEST_PHOTO:
                // With no remembered path there is no file to pass on.
                if (photoPath == null) {
                    return;
                }
                File file = new File(photoPath);
                intent.putExtra("type", "PHOTO");
                intent.putExtra("filename", file.getName());
                intent.putExtra("filepath", file.getAbsolutePath());
                break;
            case REQUEST_VIDEO:
                if (data == null || data.getData() == null) {
                    return;
                }
                intent.putExtra("type", "VIDEO");
                // The video goes on as the intent's data URI, unresolved, instead of as a path.
                intent.setData(data.getData());
                break;
            case REQUEST_AUDIO:
                if (data == null || data.getData() == null) {
                    return;
                }
                // A null result means the URI's provider was not recognized or gave no DATA
                // column, so a toast is shown and nothing is registered.
                String audioPath = MediaPathUtil.getPath(getActivity(), data.getData());
                if (audioPath == null) {
                    Toast.makeText(getActivity(), "无法读取录音文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("type", "AUDIO");
                intent.putExtra("filePath", audioPath);
                break;
            default:
                return;
        }
        startActivity(intent);
    }
}
