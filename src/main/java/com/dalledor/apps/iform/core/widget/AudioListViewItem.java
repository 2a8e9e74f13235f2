/*
 * Inline-edit row that records and plays back one audio clip through a temporary cache file. Bound
 * bytes are written to that file. The record button toggles a MediaRecorder that writes
 * MPEG-4/AMR-NB into it, and on stop the file's bytes are saved through the controller under the
 * element's primary key. The play button toggles a MediaPlayer reading the same file, and each
 * button is disabled while the other is active. onFinishInflate must run before
 * setElementAndDataObject or disable, because the buttons are looked up there.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioListViewItem extends ZCInlineEditListViewItem
	implements 	View.OnClickListener,
				MediaPlayer.OnCompletionListener {

	/* UI Stuff */
	private ImageView _recordButton;
	private ImageView _playButton;
	
	/* Audio */
	final MediaRecorder		_recorder = new MediaRecorder();
	final MediaPlayer		_player = new MediaPlayer();

	/**
	 * Created in the constructor and still null if creating the temporary file fails.
	 */
	private File _soundFile;
	/**
	 * The last bound array, compared by reference in setElementAndDataObject to skip rewriting the
	 * file.
	 */
	private byte[] _soundData;
	/**
	 * These flags decide whether a click starts or stops recording or playback.
	 */
	private boolean _recording = false;
	private boolean _playing = false;

	/* ================================================================================================================= */

	public AudioListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		try {
			_soundFile = File.createTempFile("Recording-", null, getContext().getCacheDir());

		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Copies the bound bytes into the temp file so playback reads from disk; null data empties the
	 * file.
	 */
	private void writeSoundDataToTempFile() {
		try {
			if(_soundData != null) {
				FileOutputStream fos = new FileOutputStream(_soundFile);
				fos.write(_soundData);
				fos.close();
			} else if(_soundFile != null) {
				new FileOutputStream(_soundFile).close();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void disable() {
		_recordButton.setEnabled(false);
		_playButton.setEnabled(false);
	}
	
	/* ================================================================================================================= */

	/*
	 * onClick(View)
	 * 
	 * Handles the two buttons of this view: Record starts or stops a recording and
	 * saves it to the controller, Play starts or stops playback of the recorded sound.
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View buttonView) {
		
		if(buttonView == _recordButton) {
			if(_recording) {
				try {
					// Recording must stop before the file is read, so that the recorder has
					// finished writing it.
					_recorder.stop();
					_recorder.reset();
					
					_recording = false;

					/* pull the sound data out */
					FileInputStream fis = new FileInputStream(_soundFile);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// The file is read in 8000-byte chunks: a 20000-byte recording arrives as
					// 8000, 8000 and 4000 bytes.
					byte[] b = new byte[8000];
					int bytesRead = 0;

					while ((bytesRead = fis.read(b)) != -1) {
					    bos.write(b, 0, bytesRead);
					}

					fis.close();
					bos.close();
					
					// The saved bytes are keyed by the element's primary key, and the temporary
					// file keeps the same data for playback.
					mController.saveObject(bos.toByteArray(), mElement.getPrimaryKey());
					
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace(); 
				} catch (IOException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
					_recorder.reset();
					_recording = false;
				}
				
				// Play is re-enabled and the record icon restored even when stopping failed.
				_playButton.setEnabled(true);
				_recordButton.setImageResource(R.drawable.btn_record);
				
			} else {
				try {
					// The recorder is configured in the order it requires: source, format, encoder
					// and output file, then prepare and start.
					_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					_recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					_recorder.setOutputFile(_soundFile.getCanonicalPath());

					_recorder.prepare();
					_recorder.start();

					_recording = true;
					
					_recordButton.setImageResource(R.drawable.stop);
					_playButton.setEnabled(false);

					// we have made changes to the binary data
					if(this.isAssigned == true){
						mController.assignedMediaChanges.add(mElement.getPrimaryKey());
					}
					
				} catch (IllegalStateException e) {
					e.printStackTrace();
					// Reset returns the recorder to its initial state, so a later click can
					// configure it again from scratch.
					_recorder.reset();
				} catch (IOException e) {
					e.printStackTrace();
					_recorder.reset();
				}				
			}
			
		} else if(buttonView == _playButton) {
			if(_playing) {
				try {
					_player.stop();
					_player.reset();
					
					_playing = false;
					
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				
				_playButton.setImageResource(R.drawable.btn_play);

                // Recording is re-enabled only for editable rows.
                if(!isReadOnly())
				    _recordButton.setEnabled(true);
				
			} else {		
				try {
					FileInputStream fis = new FileInputStream(_soundFile);
					try {
						// The player no longer needs the descriptor once setDataSource returns, so
						// the stream can be closed in finally.
						_player.setDataSource(fis.getFD());
					} finally {
						fis.close();
					}
					
					_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					_player.setLooping(false);
					_player.prepare();
					_player.start();

					// If any step above throws, _playing stays false and both buttons keep their
					// current state.
					_playing = true;
					
					_recordButton.setEnabled(false);
					_playButton.setImageResource(R.drawable.pause);

				} catch (IllegalArgumentException e) {
					e.printStackTrace();	
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}			
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Called when playback reaches the end. It returns the player and buttons to the idle
		// state, as a manual stop does.
		_playing = false;

		_player.stop();
		_player.reset();

		_playButton.setImageResource(R.drawable.play);

        if(! isReadOnly())
		    _recordButton.setEnabled(true);
	}

	/* onFinishInflate()
	 * 
	 * @see com.dalledor.apps.iform.core.widget.ZCInlineEditListViewItem#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		_recordButton = (ImageView)findViewById(R.id.record_button);
		_recordButton.setOnClickListener(this);

		_playButton = (ImageView)findViewById(R.id.play_button);
		_playButton.setOnClickListener(this);

		// Without this, onCompletion would not fire and the row would stay in the playing state
		// after the clip ends.
		_player.setOnCompletionListener(this);
	}

	@Override
	public void setElementAndDataObject(ZCElement element, Object dataObject) {

		super.setElementAndDataObject(element, dataObject);
		
		// The comparison is by reference: re-binding the same array skips the file write, while a
		// different array with equal bytes is written again.
		if(_soundData != dataObject) {
			_soundData = (byte[]) dataObject;
			
			writeSoundDataToTempFile();
		}

        // Recording stays disabled for read-only rows. Play is not changed here.
        _recordButton.setEnabled(!isReadOnly());
	}
	
}
