/*
 * Passes audio recorder events to the activity's web page. Each callback moves onto the UI thread,
 * where the web view and the playback objects are used, and reports status through the page's
 * RecordStopAudioCallback function. One JSONObject is reused, so each report overwrites
 * recordingStatus.
 */
package com.dranonix.ilit.student.view20;

import com.dranonix.ilit.audiolib.RecorderEvent;
import com.dranonix.ilit.subview.ILITCustomDialogError;

import org.json.JSONObject;

import java.io.File;

class StudentRecorderEvent implements RecorderEvent {
	final ILITStudentActivity activity;
	JSONObject obj ;
	StudentRecorderEvent(ILITStudentActivity activity) {
		this.activity = activity;
		obj = new JSONObject();
	}

	@Override
	public void onStopRecording(final boolean autoStopped) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Keeps the path of the finished recording so the next onStartRecording can delete
				// it.
				activity.filepath = activity.recorder.getFilePath();
			try {
				obj.put("recordingStatus", "stopped") ;
				if (autoStopped) {
					obj.put("recordingStatus", "autostopped") ;
				}
			} catch (Exception e) {
			}
				// The JSON is placed inside a single-quoted script string literal.
				activity.webView.loadUrl("javascript:RecordStopAudioCallback('"+obj.toString()+"')") ;
				
			}
		});

	}

	@Override
	public void onStartRecording() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// discard the previous recording before a new one starts
				if(activity.filepath.trim().length()>0)  {
					File f = new File(activity.filepath);
					if(f.isFile()&&f.exists()) {	
						f.delete();
					}
					if (activity.playAudio != null) {
						activity.playAudio.clearResource();
					}	
					activity.filepath = "";
				}
				
			}
		});
	}
	@Override
	public void onProgressUpdate() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onError(final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			try {
				obj.put("recordingStatus", "denied") ;
			} catch (Exception e) {
			}
				// Errors go through the same stop callback with status denied, and then an alert
				// shows the message.
				activity.webView.loadUrl("javascript:RecordStopAudioCallback('"+obj.toString()+"')") ;
				activity.showAlert(message, ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
			}
		});
	}


}
