/*
 * Shows four blocks of help information on a panel, each filled from one or two HTTP GET requests
 * to the host of the configured sensor. onCreateView hides each text view behind a progress bar.
 * start() posts a runnable on a Handler that, after a delay, launches four separate background
 * tasks, and each task's onPostExecute swaps its bar for its text. The tasks share the fragment's
 * nexusSensor, parentActivity and view fields: the background side reads the sensor host, and the
 * UI side writes views only while parentActivity is set. setNexusSensor must have been called
 * before the delayed runnable fires, or nothing is fetched and the bars stay visible.
 */
package com.zentetor.mobile.panels.help;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.utils.HttpClientFactory;
import com.zentetor.utils.SafeAsyncTask;
import com.zentetor.utils.uicontrols.PanelFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * FLIR System Support panel / tab.
 * 
 * All ASyncTasks used - to communicate with this Nexus' CGI definitions.
 * Should other data be required just create a new task, and call it in the
 * helpTask runnable.
 */

public class HelpPanelFragment extends PanelFragment {

	/**
	 * Set in onAttach and cleared in onDetach; each task's onPostExecute checks it to skip all
	 * view updates once the fragment is detached, and the support task also uses it to load string
	 * resources.
	 */
	private Activity parentActivity = null;
	/**
	 * Read on the background threads to build every request URL; when it is null at the moment
	 * helpTask runs, no task is started at all.
	 */
	private NexusSensor nexusSensor = null;
	private TextView systemSupportContentText = null;
	private ProgressBar systemSupportContentProgressBar = null;
	private TextView softwareVersionContentText = null;
	private ProgressBar softwareVersionContentProgressBar = null;
	private TextView webConfigurationContentText = null;
	private ProgressBar webConfigurationContentProgressBar = null;
	private TextView hardwareInfoContentText = null;
	private ProgressBar hardwareInfoContentProgressBar = null;
	/**
	 * The four task fields are assigned together in helpTask, so they are either all null or all
	 * set; cancelTasks relies on this by testing only the first one.
	 */
	private GetSystemSupportTask getSystemSupportTask = null;
	private GetSoftwareVersionTask getSoftwareVersionTask = null;
	private GetWebConfigurationTask getWebConfigurationTask = null;
	private GetHardwareVersionTask getHardwareVersionTask = null;
	/**
	 * Null until onCreateView runs; start() treats it as the sign that the views exist and does
	 * nothing while it is null.
	 */
	private View mainView = null;

	@Override
	public void setNexusSensor(NexusSensor nexusSensor) {
		// Tasks call getHost() on this field each time they build a URL, so changing it during a
		// fetch can send the second request of a two-request task to the new host.
		this.nexusSensor = nexusSensor;
	}

	/**
	 * Main LifeCycle of a fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		mainView = inflater.inflate(R.layout.fragment_help_panel, container, false);
		if (mainView != null) {

			systemSupportContentText = (TextView) mainView
					.findViewById(R.id.systemSupportContentText);
			systemSupportContentProgressBar = (ProgressBar) mainView
					.findViewById(R.id.systemSupportContentProgressBar);

			softwareVersionContentText = (TextView) mainView
					.findViewById(R.id.softwareVersionContentText);
			softwareVersionContentProgressBar = (ProgressBar) mainView
					.findViewById(R.id.softwareVersionContentProgressBar);

			webConfigurationContentText = (TextView) mainView
					.findViewById(R.id.webConfigurationContentText);
			webConfigurationContentProgressBar = (ProgressBar) mainView
					.findViewById(R.id.webConfigurationContentProgressBar);

			hardwareInfoContentText = (TextView) mainView
					.findViewById(R.id.hardwareInfoContentText);
			hardwareInfoContentProgressBar = (ProgressBar) mainView
					.findViewById(R.id.hardwareInfoContentProgressBar);

			// Every content text starts hidden with its progress bar shown; each task's
			// onPostExecute reverses this for its own pair, even when its fetch failed.
			systemSupportContentText.setVisibility(View.INVISIBLE);
			softwareVersionContentText.setVisibility(View.INVISIBLE);
			webConfigurationContentText.setVisibility(View.INVISIBLE);
			hardwareInfoContentText.setVisibility(View.INVISIBLE);

			systemSupportContentProgressBar.setVisibility(View.VISIBLE);
			softwareVersionContentProgressBar.setVisibility(View.VISIBLE);
			webConfigurationContentProgressBar.setVisibility(View.VISIBLE);
			hardwareInfoContentProgressBar.setVisibility(View.VISIBLE);
		}

		return mainView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		parentActivity = null;
		// Drops a fetch still waiting in the handler, so helpTask cannot start tasks for a
		// detached fragment.
		helpHandler.removeCallbacks(helpTask);
	}

	@Override
	public void onResume() {
		// Only calls super: fetching is not restarted here, so after onPause has cancelled it,
		// data loads again only through another start() call.
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels running tasks and any pending delayed fetch, so no request is left running once
		// the panel is paused.
		stop();
	}

	@Override
	public String getPanelTitle() {
		// Resources come from the application singleton rather than parentActivity, so the title
		// can be read while the fragment is not attached.
		return FLIRMobileApplication.getInstance().getResources()
				.getString(R.string.panel_help_title_text);
	}

	@Override
	public void start() {
		if (mainView != null) {
			// The tasks write to the views, so a fetch is scheduled only once they exist; a
			// start() before onCreateView is ignored rather than queued.
			updatePanelInformation();
		}
	}

	@Override
	public void stop() {
		cancelTasks();
	}

	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that
	 * constructs the fragment; helpTask runs on that thread.
	 */
	Handler helpHandler = new Handler();
	Runnable helpTask = new Runnable() {

		@Override
		public void run() {

			// With no sensor set, nothing is launched, the progress bars keep showing and no retry
			// is scheduled.
			if (nexusSensor != null) {
				// Set up tasks to fetch all info
				getSystemSupportTask = new GetSystemSupportTask();
				// Each task updates only its own text and bar, so one failing request does not
				// stop the other blocks from showing their results.
				getSystemSupportTask.safeExecute();

				getSoftwareVersionTask = new GetSoftwareVersionTask();
				getSoftwareVersionTask.safeExecute();

				getWebConfigurationTask = new GetWebConfigurationTask();
				getWebConfigurationTask.safeExecute();

				getHardwareVersionTask = new GetHardwareVersionTask();
				getHardwareVersionTask.safeExecute();
			}

		}
	};

	/**
	 * Schedules the info fetch after a short delay.
	 */
	private void updatePanelInformation() {
		// Removing first keeps at most one pending fetch: calling start() twice within 4000 ms
		// moves the fetch to 4000 ms after the second call instead of running it twice.
		helpHandler.removeCallbacks(helpTask);
		helpHandler.postDelayed(helpTask, 4000);
	}

	/**
	 * Cancel all tasks
	 */
	private void cancelTasks() {
		// Only the first field is tested because helpTask assigns all four together.
		if (getSystemSupportTask != null) {
			getSystemSupportTask.cancel(true);
			getSoftwareVersionTask.cancel(true);
			getWebConfigurationTask.cancel(true);
			getHardwareVersionTask.cancel(true);
		}
		// Also removes a fetch not yet started, so a stop() during the 4000 ms delay prevents any
		// request.
		helpHandler.removeCallbacks(helpTask);
	}

	/**
	 * Gets the System support info from the configured Nexus based on host. Example URL:
	 * http://&lt;host&gt;/api/help/support/url
	 */
	private class GetSystemSupportTask extends SafeAsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Slot 0 takes the support URL body and slot 1 the phone body; the whole array is
			// replaced by null if either step fails, so onPostExecute never sees one slot filled
			// and the other empty.
			String[] response = new String[2];
			boolean errorOccurred = false;
			InputStream inputStreamURL = null;
			InputStream inputStreamPhone = null;
			StringBuilder stringBuilderURL = new StringBuilder();
			StringBuilder stringBuilderPhone = new StringBuilder();
			try {
				HttpClient client = HttpClientFactory
						.getThreadSafeClient(15000);
				HttpGet httpGet = new HttpGet("http://" + nexusSensor.getHost()
						+ "/api/help/support/url");
				HttpResponse httpResponse = client.execute(httpGet);
				// A non-200 status marks failure, but the entity is still taken so its stream can
				// be closed at once instead of being read.
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					errorOccurred = true;
				}
				final HttpEntity httpEntity = httpResponse.getEntity();
				inputStreamURL = httpEntity.getContent();
				if (errorOccurred && inputStreamURL != null) {
					inputStreamURL.close();
				}
			} catch (ClientProtocolException e) {
				errorOccurred = true;
			} catch (IOException e) {
				errorOccurred = true;
			} catch (Exception e) {
				// Any other exception, such as a null sensor or a null entity, also counts as
				// failure, so doInBackground reports errors only through a null result and never
				// throws.
				errorOccurred = true;
			}
			if (!errorOccurred) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStreamURL,
							"UTF-8"));
					String line = null;
					while ((line = reader.readLine()) != null) {
						// readLine drops each line ending, whether \n or \r\n, and this appends
						// \n, so a body of "a\r\nb" becomes "a\nb\n" with a trailing newline.
						stringBuilderURL.append(line).append("\n");
					}
					inputStreamURL.close();
				} catch (UnsupportedEncodingException e) {
					errorOccurred = true;
				} catch (IOException e) {
					errorOccurred = true;
				} catch (Exception e) {
					errorOccurred = true;
				}
			}
			if (!errorOccurred) {
				response[0] = stringBuilderURL.toString();
			}

			// The phone request is sent only after the URL body was read successfully, so a failed
			// first step costs no second round trip.
			if (!errorOccurred) {
				try {
					HttpClient client = HttpClientFactory
							.getThreadSafeClient(15000);
					HttpGet httpGet = new HttpGet("http://" + nexusSensor.getHost()
							+ "/api/help/support/phone");
					HttpResponse httpResponse = client.execute(httpGet);
					if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						errorOccurred = true;
					}
					final HttpEntity httpEntity = httpResponse.getEntity();
					inputStreamPhone = httpEntity.getContent();
					if (errorOccurred && inputStreamPhone != null) {
						inputStreamPhone.close();
					}
				} catch (ClientProtocolException e) {
					errorOccurred = true;
				} catch (IOException e) {
					errorOccurred = true;
				} catch (Exception e) {
					errorOccurred = true;
				}
			}

			if (!errorOccurred) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStreamPhone,
							"UTF-8"));
					String line = null;
					while ((line = reader.readLine()) != null) {
						stringBuilderPhone.append(line).append("\n");
					}
					inputStreamPhone.close();
				} catch (UnsupportedEncodingException e) {
					errorOccurred = true;
				} catch (IOException e) {
					errorOccurred = true;
				} catch (Exception e) {
					errorOccurred = true;
				}
			}

			if (!errorOccurred) {
				response[1] = stringBuilderPhone.toString();
			} else {
				response = null;
			}

			return response;
		}

		@Override
		protected void onPostExecute(String[] results) {
			super.onPostExecute(results);
			if (parentActivity != null) {
				if (results != null) {
					// Joins the online label, the URL body, the phone label and the phone body
					// with newlines; as each body already ends in a newline, a blank line
					// separates the URL from the phone label.
					systemSupportContentText.setText(parentActivity
							.getString(R.string.help_panel_fragment_online_text)
							+ "\n"
							+ results[0]
							+ "\n"
							+ parentActivity.getString(R.string.help_panel_phone_text)
							+ "\n"
							+ results[1]);
					// Allows for clickable phone numbers etc, will create
					// handlers on the Phone number if it finds the regex.
					Linkify.addLinks(systemSupportContentText, Linkify.ALL);
				}
				// Runs on failure too, so a failed fetch replaces the progress bar with whatever
				// the text view already held.
				systemSupportContentProgressBar.setVisibility(View.INVISIBLE);
				systemSupportContentText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Gets the software version info from the configured Nexus based on host. Example
	 * URL: http://&lt;host&gt;/api/server/version
	 */
	private class GetSoftwareVersionTask extends SafeAsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Stays null unless both the request and the read succeed; onPostExecute treats null
			// as failure and leaves the text unchanged.
			String response = null;
			boolean errorOccurred = false;
			InputStream inputStreamURL = null;
			StringBuilder stringBuilderURL = new StringBuilder();

			try {
				HttpClient client = HttpClientFactory
						.getThreadSafeClient(15000);
				HttpGet httpGet = new HttpGet("http://" + nexusSensor.getHost()
						+ "/api/server/version");
				HttpResponse httpResponse = client.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					errorOccurred = true;
				}
				final HttpEntity httpEntity = httpResponse.getEntity();
				inputStreamURL = httpEntity.getContent();
				if (errorOccurred && inputStreamURL != null) {
					inputStreamURL.close();
				}
			} catch (ClientProtocolException e) {
				errorOccurred = true;
			} catch (IOException e) {
				errorOccurred = true;
			} catch (Exception e) {
				errorOccurred = true;
			}
			if (!errorOccurred) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStreamURL,
							"UTF-8"));
					String line = null;
					while ((line = reader.readLine()) != null) {
						stringBuilderURL.append(line).append("\n");
					}
					inputStreamURL.close();
				} catch (UnsupportedEncodingException e) {
					errorOccurred = true;
				} catch (IOException e) {
					errorOccurred = true;
				} catch (Exception e) {
					errorOccurred = true;
				}
			}
			if (!errorOccurred) {
				response = stringBuilderURL.toString();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (parentActivity != null) {
				if (result != null) {
					softwareVersionContentText.setText(result);
				}
				softwareVersionContentProgressBar.setVisibility(View.INVISIBLE);
				softwareVersionContentText.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Gets the web configuration info from the configured Nexus based on host. Example
	 * URL: http://&lt;host&gt;/api/help/webversion
	 */
	private class GetWebConfigurationTask extends SafeAsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Same two-stage pattern as the support task: slot 0 holds the webversion body, slot 1
			// the recommendedserverversion body, and any failure turns the whole result into null.
			String[] response = new String[2];
			boolean errorOccurred = false;
			InputStream inputStreamURL = null;
			InputStream inputStreamPhone = null;
			StringBuilder stringBuilderURL = new StringBuilder();
			StringBuilder stringBuilderPhone = new StringBuilder();
			try {
				HttpClient client = HttpClientFactory
						.getThreadSafeClient(15000);
				HttpGet httpGet = new HttpGet("http://" + nexusSensor.getHost()
						+ "/api/help/webversion");
				HttpResponse httpResponse = client.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					errorOccurred = true;
				}
				final HttpEntity httpEntity = httpResponse.getEntity();
				inputStreamURL = httpEntity.getContent();
				if (errorOccurred && inputStreamURL != null) {
					inputStreamURL.close();
				}
			} catch (ClientProtocolException e) {
				errorOccurred = true;
			} catch (IOException e) {
				errorOccurred = true;
			} catch (Exception e) {
				errorOccurred = true;
			}
			if (!errorOccurred) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStreamURL,
							"UTF-8"));
					String line = null;
					while ((line = reader.readLine()) != null) {
						stringBuilderURL.append(line).append("\n");
					}
					inputStreamURL.close();
				} catch (UnsupportedEncodingException e) {
					errorOccurred = true;
				} catch (IOException e) {
					errorOccurred = true;
				} catch (Exception e) {
					errorOccurred = true;
				}
			}
			if (!errorOccurred) {
				response[0] = stringBuilderURL.toString();
			}

			// As in the support task, the second request is made only when the first one was read
			// without error.
			if (!errorOccurred) {
				try {
					HttpClient client = HttpClientFactory
							.getThreadSafeClient(15000);
					HttpGet httpGet = new HttpGet("http://" + nexusSensor.getHost()
							+ "/api/help/recommendedserverversion");
					HttpResponse httpResponse = client.execute(httpGet);
					if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						errorOccurred = true;
					}
					final HttpEntity httpEntity = httpResponse.getEntity();
					inputStreamPhone = httpEntity.getContent();
					if (errorOccurred && inputStreamPhone != null) {
						inputStreamPhone.close();
					}
				} catch (ClientProtocolException e) {
					errorOccurred = true;
				} catch (IOException e) {
					errorOccurred = true;
				} catch (Exception e) {
					errorOccurred = true;
				}
			}
			if (!errorOccurred) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStreamPhone,
							"UTF-8"));
					String line = null;
					while ((line = reader.readLine()) != null) {
						stringBuilderPhone.append(line).append("\n");
					}
					inputStreamPhone.close();
				} catch (UnsupportedEncodingException e) {
					errorOccurred = true;
				} catch (IOException e) {
					errorOccurred = true;
				} catch (Exception e) {
					errorOccurred = true;
				}
			}

			if (!errorOccurred) {
				response[1] = stringBuilderPhone.toString();
			} else {
				response = null;
			}

			return response;
		}

		@Override
		protected void onPostExecute(String[] results) {
			super.onPostExecute(results);
			if (parentActivity != null) {
				if (results != null) {
					// Each body keeps its trailing newline, so a webversion body of 2.1 shows as
					// the Version label, 2.1, a blank line, then the recommended-version label and
					// its body.
					webConfigurationContentText.setText("Version:\n" + results[0]
							+ "\nRecommended version (or higher):\n" + results[1]);
				}
				webConfigurationContentProgressBar.setVisibility(View.INVISIBLE);
				webConfigurationContentText.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Gets the hardware version info from the configured Nexus based on host. Example
	 * URL: http://&lt;host&gt;/api/help/index
	 */
	private class GetHardwareVersionTask extends SafeAsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Same single-request pattern as the software version task, against /api/help/index;
			// null means the request or the read failed.
			String response = null;
			boolean errorOccurred = false;
			InputStream inputStreamURL = null;
			StringBuilder stringBuilderURL = new StringBuilder();

			try {
				HttpClient client = HttpClientFactory
						.getThreadSafeClient(15000);
				HttpGet httpGet = new HttpGet("http://" + nexusSensor.getHost()
						+ "/api/help/index");
				HttpResponse httpResponse = client.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					errorOccurred = true;
				}
				final HttpEntity httpEntity = httpResponse.getEntity();
				inputStreamURL = httpEntity.getContent();
				if (errorOccurred && inputStreamURL != null) {
					inputStreamURL.close();
				}
			} catch (ClientProtocolException e) {
				errorOccurred = true;
			} catch (IOException e) {
				errorOccurred = true;
			} catch (Exception e) {
				errorOccurred = true;
			}
			if (!errorOccurred) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStreamURL,
							"UTF-8"));
					String line = null;
					while ((line = reader.readLine()) != null) {
						stringBuilderURL.append(line).append("\n");
					}
					inputStreamURL.close();
				} catch (UnsupportedEncodingException e) {
					errorOccurred = true;
				} catch (IOException e) {
					errorOccurred = true;
				} catch (Exception e) {
					errorOccurred = true;
				}
			}
			if (!errorOccurred) {
				response = stringBuilderURL.toString();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (parentActivity != null) {
				if (result != null) {
					// The body is shown as received, including its trailing newline; no parsing is
					// done.
					hardwareInfoContentText.setText(result);
				}
				hardwareInfoContentProgressBar.setVisibility(View.INVISIBLE);
				hardwareInfoContentText.setVisibility(View.VISIBLE);
			}
		}

	}

}
