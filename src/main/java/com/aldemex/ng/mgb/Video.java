/*
 * Plays the media file whose path comes from the saved state or the launching intent, in the
 * requested screen orientation. onCreate reads both parameters, attaches a MediaController and
 * starts playback. Finishing playback or pressing back stops it and closes the screen, and pausing
 * the activity also stops it. onSaveInstanceState writes both parameters back so a recreated
 * activity plays the same file.
 */
package com.aldemex.ng.mgb;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bellevan.mgb.R;

/**
 * Plays a video or audio file.
 * 
 * Params in Bundle:
 * <ul>
 * <li> PARAM_VIDEO_URI - String. File path to video
 * <li> PARAM_VIDEO_ORIENTATION - int. Orientation wanted while the video execution
 * </ul>
 */
public class Video extends CustomActivity
{	
	public static final String PARAM_VIDEO_URI="uri";
	public static final String PARAM_VIDEO_ORIENTATION="orientation";
	String uri;
	int orientation;
	VideoView videoView=null;
	MediaController mediaController=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		currentLayout=R.layout.video;
		super.onCreate(savedInstanceState);			
		
		if (savedInstanceState == null) {
			// On first launch the parameters come from the intent extras instead.
			savedInstanceState=getIntent().getExtras();
		}		
		
		if(savedInstanceState != null)
		{
			uri=savedInstanceState.getString(PARAM_VIDEO_URI);
			// With no orientation given, landscape is requested.
			orientation=savedInstanceState.getInt(PARAM_VIDEO_ORIENTATION,ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);						
		}			
		
		videoView=(VideoView)findViewById(R.id.video_video);
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			public void onCompletion(MediaPlayer mp) 
			{
				// Playback is stopped before finishing so the player is released before the screen
				// closes.
				stopVideo();
				myFinish(true);
			}
		});
		
		setRequestedOrientation(orientation);
		mediaController=new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		startVideo();
	}	

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Kept so a recreated activity reads the same uri and orientation in onCreate.
		outState.putString(PARAM_VIDEO_URI, uri);
		outState.putInt(PARAM_VIDEO_ORIENTATION, orientation);
		super.onSaveInstanceState(outState);
	}
			
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean hecho=true;
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_BACK: 
				myFinish(true);
			break;
			default: hecho=super.onKeyDown(keyCode, event); 
			break;
		}
		return hecho;
    }
	
	@Override
	protected void onPause() 
	{
		// stopPlayback releases the player when the screen leaves the foreground.
		stopVideo();
		super.onPause();
	}
	
	private void startVideo()
	{
		Uri video=Uri.parse(MOV2MP4(uri));

		myLog("MEDIA: "+video.toString());
		
		videoView.setVideoURI(video);
		videoView.start();
		
		// Audio keeps the controls visible; video hides them after a short while
		handler.postDelayed(new Runnable() 
		{			
			public void run() 
			{
				try
				{
					if(uri.toLowerCase().endsWith(".mp3"))
					{
						mediaController.show(0);
					}
					else
					{
						mediaController.show(2000);
					}
				}catch(Exception e){}				
			}
		}, 1500);
	}
	
	private void stopVideo()
	{
		videoView.stopPlayback();
	}
}
