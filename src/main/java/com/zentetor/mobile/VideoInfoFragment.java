/*
 * Shows a panel of video stream details for a sensor: URL, frame size, frame rate, byte rate and
 * transport. onCreateView inflates the layout, starts the panel invisible, and caches the panel
 * and its text views in static fields that all three setters share. Each setter does nothing when
 * sensorInfo is null. Otherwise it shows or hides the whole panel according to
 * sensorInfo.isShowVideoInfo(), and updates text only when the panel is shown.
 */
package com.zentetor.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.sdk.cgi.NexusSensorInfo;

public class VideoInfoFragment extends Fragment {
	
	/**
	 * Static, so every instance of this fragment shares the views from the most recent
	 * onCreateView call.
	 */
	private static View rootView;
	private static LinearLayout videoInfoPanel;
	
	/**
	 * These stay null until onCreateView runs, and each setter checks them, so calls made before
	 * then change nothing.
	 */
	private static TextView infoUrl = null;
	private static TextView infoSize = null;
	private static TextView infoFPS = null;
	private static TextView infoType = null;
	private static TextView infoByteRate = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.videoinfopanel, container, false);

		if (rootView != null){
			
			videoInfoPanel = (LinearLayout)rootView.findViewById(R.id.videoInfoPanel);
			// The panel stays hidden until a setter sees isShowVideoInfo() return true.
			videoInfoPanel.setVisibility(View.INVISIBLE);
			
			infoUrl = (TextView)rootView.findViewById(R.id.infoSensorUrl);
			infoSize = (TextView)rootView.findViewById(R.id.infoSize);
			infoFPS = (TextView)rootView.findViewById(R.id.infoFPS);
			infoByteRate = (TextView)rootView.findViewById(R.id.infoByteRate);
			infoType = (TextView)rootView.findViewById(R.id.infoType);
		}
		
		return rootView;
	}
	
	/**
	 * Updates only the FPS line, so 25 gives "FPS: 25". When video info is off the panel is hidden
	 * but its old text is kept.
	 */
	public void setInfoFps(NexusSensorInfo sensorInfo, int fps){
		
		if (sensorInfo != null){
			
			if (sensorInfo.isShowVideoInfo()){
				
				if (infoFPS != null){
					infoFPS.setText("FPS: " + fps);
				}
				
				if (videoInfoPanel != null){
					videoInfoPanel.setVisibility(View.VISIBLE);			
				}
				
			}else{
				
				if (videoInfoPanel != null){
					videoInfoPanel.setVisibility(View.INVISIBLE);			
				}
				
			}
		}
		
	}

	/**
	 * Integer division truncates, so 150000 bytes per second shows "146 KB/s" and any rate under
	 * 1024 shows 0.
	 */
	public void setInfoByteRate(NexusSensorInfo sensorInfo, int byteRatePerSec){
		
		if (sensorInfo != null){
			
			if (sensorInfo.isShowVideoInfo()){
				
				if (infoByteRate != null){
					infoByteRate.setText(FLIRMobileApplication.getInstance().getString(R.string.video_information_panel_byte_rate_text) + ": " + (byteRatePerSec / 1024) + " KB/s");
				}
				
				if (videoInfoPanel != null){
					videoInfoPanel.setVisibility(View.VISIBLE);			
				}
				
			}else{
				
				if (videoInfoPanel != null){
					videoInfoPanel.setVisibility(View.INVISIBLE);			
				}
				
			}
		}
		
	}
	
	/**
	 * Refreshes every line in one call. The URL is concatenated as given, so null shows "Url:
	 * null".
	 */
	public void setVideoInfo(NexusSensorInfo sensorInfo, String nexusSensorUrl, int width, int height, int fps, int byteRatePerSec){
		
		if (sensorInfo != null){
			
			if (sensorInfo.isShowVideoInfo()){
				
				if (infoUrl != null){
					infoUrl.setText("Url: " + nexusSensorUrl);
				}
				
				if (infoSize != null){
					infoSize.setText(FLIRMobileApplication.getInstance().getString(R.string.video_information_panel_size_text) + ": " + width + "x" + height);
				}
				
				if (infoFPS != null){
					infoFPS.setText("FPS: " + fps);
				}
				
				if (infoByteRate != null){
					// This value is divided by 1024 and truncated to whole kilobytes, as
					// setInfoByteRate does.
					infoByteRate.setText(FLIRMobileApplication.getInstance().getString(R.string.video_information_panel_byte_rate_text) + ": " + (byteRatePerSec / 1024) + " KB/s");
				}
				
				if (infoType != null){
					
					// Stays empty for any transport value other than 0, 1 or 2, leaving just the
					// label and colon.
					String typeText = "";
					
					// transport type: 0 = TCP, 1 and 2 are both shown as UDP
					switch (sensorInfo.getTransportType()){
						case 0:
							typeText = FLIRMobileApplication.getInstance().getString(R.string.edit_sensor_tcp_button_text);
							break;
						case 1:
							typeText = FLIRMobileApplication.getInstance().getString(R.string.edit_sensor_udp_button_text);
							break;
						case 2:
							typeText = FLIRMobileApplication.getInstance().getString(R.string.edit_sensor_udp_button_text);
							break;
					}
					
					infoType.setText(FLIRMobileApplication.getInstance().getString(R.string.video_information_panel_type_text) + ": " + typeText);
				}
				
				if (videoInfoPanel != null){
					videoInfoPanel.setVisibility(View.VISIBLE);			
				}
				
			}else{
				
				// INVISIBLE rather than GONE, so the hidden panel still takes up its layout space.
				if (videoInfoPanel != null){
					videoInfoPanel.setVisibility(View.INVISIBLE);			
				}
				
			}
		}
		
	}
}
