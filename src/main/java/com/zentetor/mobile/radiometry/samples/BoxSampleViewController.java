/*
 * Ties one box-shaped radiometry item to an on-screen view, places the view from the item's
 * percentage frame, and lets the user move or resize it by dragging. During a drag,
 * didStartDragging chooses move or resize by hit-testing the corner handles. processDragEvent then
 * rewrites the view's layout params for each event. didFinishDragging turns the pixel frame into
 * percentages, sends it with item.updateFrame, and re-places the view from the item's stored
 * frame. Two local broadcast receivers registered in the constructor keep the view and the
 * long-press info popup in step with item status, and close the popup when the item is about to be
 * deleted; they stay registered until unregisterLocalBroadcastNotifications runs.
 */
package com.zentetor.mobile.radiometry.samples;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGBoxItem;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGItem;
import com.zentetor.utils.CGExtension;
import com.zentetor.utils.Utils;
import com.zentetor.utils.uicontrols.shapes.SquareAngle;

import org.json.JSONObject;

/*
 * Class : BoxSampleViewController Class to control a THGBoxItem
 */

public class BoxSampleViewController extends SampleViewController implements
		SampleView.ISampleViewDelegate {

	/**
	 * The box item whose percentage frame, enabled flag, alarm state and average temperature drive
	 * the view and the popup text.
	 */
	private THGBoxItem item = null;

	private BoxSampleView boxView = null;


	/**
	 * Set when a drag finishes and cleared by the onAnimationEnded callback once the view has been
	 * re-placed; while it is true, status notifications do not move the view.
	 */
	private boolean updateInProgress = false;
	/**
	 * Chosen afresh at each drag start: true when the touch began on a corner handle, so
	 * processDragEvent resizes instead of moving.
	 */
	private boolean isResizingBox = false;

	/**
	 * Corner handle hit at drag start, or null when the drag moves the whole box.
	 */
	private SquareAngle squareAngleDragged = null;

	/**
	 * Touch point at drag start as a fraction of the box size, e.g. a touch 60 px into a 240 px
	 * wide box gives x 0.25, so the same spot stays under the finger while moving.
	 */
	private PointF moveRelativePosition = new PointF();

	/**
	 * Cast to Activity in the constructor and in didFinishDragging, so it must be an Activity.
	 */
	private Context context = null;

	/**
	 * Created on the first long press and reused afterwards; also read by the receivers to refresh
	 * or dismiss it.
	 */
	private PopupWindow popupWindow = null;

	private TextView measurementTextView = null;

	private View popupContentView = null;


	/**
	 * Builds the box view, makes this controller its delegate and starts listening for item
	 * notifications.
	 */
	public BoxSampleViewController(Context context, THGBoxItem item,
			NexusSensor nexusSensor, SampleViewController.ISampleViewControllerDelegate delegate) {
		super(nexusSensor, delegate);

		this.context = context;
		this.item = item;

		boxView = new BoxSampleView(this.context);
		boxView.setSampleViewDelegate(this);

		// The cast throws if the context is not an Activity; the null check below only skips
		// registration for a null context.
		Activity activity = (Activity) this.context;

		// Both receivers stay registered until unregisterLocalBroadcastNotifications.
		if (activity != null) {
			LocalBroadcastManager
					.getInstance(activity)
					.registerReceiver(
							thgItemBoxChangedStatusNotificationNotificationBroadcastReceiver,
							new IntentFilter(
									"THItemGBoxChangedStatusNotification"));
			LocalBroadcastManager
					.getInstance(activity)
					.registerReceiver(
							thgItemWillBeDeletedNotificationNotificationNotificationBroadcastReceiver,
							new IntentFilter(
									"THGItemWillBeDeletedNotification"));
		}
	}

	/**
	 * Passes the editing flag on to the view so it can show or hide its editing state.
	 */
	@Override
	public void setEditing(boolean editing) {
		super.setEditing(editing);
		boxView.setEditingSample(editing);
	}

	@Override
	public THGItem getItem() {
		return item;
	}

	@Override
	public SampleView getView() {
		return boxView;
	}

	/**
	 * Runs the fade-out and the device removal at the same time and reports to the callback only
	 * once both have ended, with arg1 set from the removal result. On failure the view is faded
	 * back in.
	 */
	@Override
	public void removeSample(final Handler.Callback callback) {
		// One-element arrays let the anonymous callbacks below write flags that they share, since
		// captured locals must be effectively final.
		final boolean[] removed = { false };
		final boolean[] finishedAnimation = { false };
		final boolean[] removeError = { false };

		// Fades the view back in after a failed removal.
		final Handler.Callback restoreView = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (boxView != null && boxView.getContext() != null) {
					Animation fadeInAnimation = AnimationUtils.loadAnimation(
							boxView.getContext(), R.anim.thg_item_fade_in);
					if (fadeInAnimation != null)
						boxView.startAnimation(fadeInAnimation);
				}
				return true;
			}
		};

		final NexusCommandRequest.INexusCommandRequestResponseDelegate finishRemove = new NexusCommandRequest.INexusCommandRequestResponseDelegate() {

			@Override
			public void handleResponse(JSONObject jsonResponse, Error error) {

				// Counts as removed only with no error and a non-null response.
				if (error == null && jsonResponse != null) {
					// DATA REMOVED
					removed[0] = true;

					// While the fade-out is still running, nothing is reported here; the animation
					// end listener reports instead once it sees removed set.
					if (finishedAnimation[0]) {
						if (callback != null) {
							Message message = new Message();
							message.arg1 = Utils
									.booleanToInt(removed[0]);
							callback.handleMessage(message);
						}
					}

				} else {
					// ERROR
					removeError[0] = true;
					// Error and animation already finished: restore the view and report failure
					// now.
					if (finishedAnimation[0])
						restoreView.handleMessage(null);

					if (finishedAnimation[0] && callback != null) {
						Message message = new Message();
						message.arg1 = Utils
								.booleanToInt(false);
						callback.handleMessage(message);
					}
				}

			}

		};

		final Handler.Callback finishAnimation = new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (boxView != null && boxView.getContext() != null) {
					Animation fadeOutAnimation = AnimationUtils
							.loadAnimation(boxView.getContext(),
									R.anim.thg_item_fade_out);
					if (fadeOutAnimation != null) {
						fadeOutAnimation
								.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										finishedAnimation[0] = true;
										// An error wins over success. If neither flag is set yet,
										// the response has not arrived and finishRemove reports
										// when it does.
										if (removeError[0]) {
											// RESTORE VIEW
											restoreView.handleMessage(null);
											if (callback != null) {
												Message message = new Message();
												message.arg1 = Utils
														.booleanToInt(false);
												callback.handleMessage(message);
											}
										} else if (removed[0]) {
											// DATA REMOVED
											if (callback != null) {
												Message message = new Message();
												message.arg1 = Utils
														.booleanToInt(removed[0]);
												callback.handleMessage(message);
											}
										}
									}
								});

						boxView.startAnimation(fadeOutAnimation);

					}
				}
				return true;
			}

		};

		// The fade-out starts before the device request is sent, so either one can finish first.
		finishAnimation.handleMessage(null);

		// REMOVE ITEM ON DEVICE
		item.remove(finishRemove);

	}

	@Override
	public void updateViewSizeAndPosition() {
		// Re-places the view from the item's stored frame at once, with no end callback.
		updateViewSizeAndPosition(item.getPercentageFrame(), false, null);
	}

	@Override
	public void processLongPressEvent() {
		// The popup, its text view and the detail button listener are built only once.
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupContentView = layoutInflater.inflate(
					R.layout.view_radiometry_item_information, null);

			popupWindow = new PopupWindow(popupContentView,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// A non-null background lets a focusable popup close on an outside touch or the back
			// key on older platform versions.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

			measurementTextView = (TextView) popupContentView
					.findViewById(R.id.measurementTextView);
			ImageView itemDetailsImage = (ImageView) popupContentView
					.findViewById(R.id.itemDetailsImage);
			// The detail button closes the popup, stores the item and sensor in the application's
			// shared notification object map, and then broadcasts the intent; receivers read these
			// objects from that map rather than from intent extras.
			itemDetailsImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					Intent intent = new Intent(
							"SampleViewControllerNeedsToShowDetail");
					FLIRMobileApplication
							.getInstance()
							.getNotificationObjects()
							.put("SampleViewControllerNotificationDataItem",
									item);
					FLIRMobileApplication
							.getInstance()
							.getNotificationObjects()
							.put("SampleViewControllerNotificationDataNexusSensor",
									nexusSensor);
					LocalBroadcastManager.getInstance(
							FLIRMobileApplication.getInstance()
									.getApplicationContext())
							.sendBroadcast(intent);
				}
			});
		}

		// Shows the popup on screen with its top-left corner at the box's bottom-left corner.
		if (!popupWindow.isShowing()) {

			Rect boxFrame = Utils.locateView(boxView);

			popupWindow
					.showAtLocation(popupContentView, Gravity.TOP | Gravity.LEFT, boxFrame.left,
							boxFrame.bottom);
			// Filled only after showing, because updatePopupWindowContentFromItem does nothing
			// while the popup is hidden.
			updatePopupWindowContentFromItem();
		}
	}

	/**
	 * Turns the percentage frame into pixels within the sample group view, then grows it by 0.4
	 * icon size on each side to make room for the corner handles. The callback, if given, is
	 * called synchronously once the new layout params are set.
	 */
	private void updateViewSizeAndPosition(RectF percentageFrame,
			boolean animated, Handler.Callback animationEndCallback) {

		// The frame is the sample group view's own, in which the box view is placed.
		RectF sampleGroupFrame = new RectF(
				sampleViewControllerDelegate.getSampleGroupView().getLeft(),
				sampleViewControllerDelegate.getSampleGroupView().getTop(),
				sampleViewControllerDelegate.getSampleGroupView().getRight(),
				sampleViewControllerDelegate.getSampleGroupView().getBottom());

		RectF itemFrame = Utils.convertPercentageToRect(sampleGroupFrame,
				percentageFrame);

		// Example with an icon width of 50: the margin is 50 × 0.8 / 2 = 20, so an item frame
		// spanning 100 to 300 gives a box spanning 80 to 320, which is 240 wide.
		RectF boxFrame = new RectF((int) (itemFrame.left - (FLIRMobileApplication
				.getDefaultIconWidth() * 0.8f)
				/ 2.0f),
				(int) (itemFrame.top - (FLIRMobileApplication
						.getDefaultIconHeight() * 0.8f) / 2.0f),
				(int) (itemFrame.right + (FLIRMobileApplication
						.getDefaultIconWidth() * 0.8f)
						/ 2.0f),
				(int) (itemFrame.bottom + (FLIRMobileApplication
						.getDefaultIconHeight() * 0.8f) / 2.f));

		// Assumes the box view sits in a RelativeLayout, because it is placed through margins.
		RelativeLayout.LayoutParams boxViewLayoutParams = (RelativeLayout.LayoutParams) boxView
				.getLayoutParams();

		boxViewLayoutParams.width = (int) boxFrame.width();
		boxViewLayoutParams.height = (int) boxFrame.height();

		boxViewLayoutParams.leftMargin = (int) boxFrame.left;
		boxViewLayoutParams.topMargin = (int) boxFrame.top;
		boxView.setLayoutParams(boxViewLayoutParams);
		// Moves the handle child views to match the new size.
		boxView.updateViewsPosition(boxViewLayoutParams);

		if (animationEndCallback != null) {
			animationEndCallback.handleMessage(null);
		}

		RectF sampleGroupViewFrame = new RectF(sampleViewControllerDelegate
				.getSampleGroupView().getLeft(),
				sampleViewControllerDelegate.getSampleGroupView().getTop(),
				sampleViewControllerDelegate.getSampleGroupView().getRight(),
				sampleViewControllerDelegate.getSampleGroupView().getBottom());
	}

	private void animateBoxViewToPoint(PointF newBoxViewPosition,
			Handler.Callback animationEndCallback) {

	}

	/**
	 * Text priority: a disabled item shows the disabled text, then an invalid measurement shows
	 * the invalid text, and otherwise the average temperature is shown in the locale unit.
	 */
	private void updatePopupWindowContentFromItem() {
		// The text only changes while the popup is showing: it is filled when the popup opens and
		// on each status notification.
		if (popupWindow != null && popupWindow.isShowing()) {
			String infoText = "";
			if (!item.isEnabled())
				infoText = FLIRMobileApplication.getInstance().getString(
						R.string.radiometry_item_disabled_text);
			else if (!item.isValidMeasurement())
				infoText = FLIRMobileApplication.getInstance().getString(
						R.string.radiometry_item_not_valid_measurement_text);
			else
				infoText = String
						.format("%s %s",
								Utils.UnitConverter
										.kelvinTemperatureToLocaleString(item
												.getAverageTemperature()),
								Utils.UnitConverter.localeTemperatureUnit() + " "
										+ FLIRMobileApplication
												.getInstance()
												.getString(
														R.string.radiometry_box_item_information_average_text));

			// The final text is the name, a colon, the alarm id and then the info text.
			measurementTextView.setText(String.format("%s:%d %s",
					item.getName(), item.getAlarmId(), infoText));

		}
	}

	/**
	 * Returns the first corner handle that contains the touch point, or null when the touch is
	 * elsewhere, which makes the drag a move.
	 */
	private SquareAngle detectSelectedViewsForMotionEvent(MotionEvent event) {
		PointF coordinatesDetected = new PointF(event.getX(), event.getY());
		SquareAngle squareAngleDragged = null;

		for (SquareAngle squareAngle : boxView.getSquareAngleList())
			if (isPointInsideChildView(coordinatesDetected, squareAngle)) {
				squareAngleDragged = squareAngle;
				break;
			}

		return squareAngleDragged;
	}

	/**
	 * Handle bounds are relative to the box view, so the box's own left and top are added. The
	 * strict comparisons treat a point exactly on an edge as outside.
	 */
	private boolean isPointInsideChildView(PointF pointCoordinates,
			View childView) {
		return pointCoordinates.x > boxView.getLeft() + childView.getLeft()
				&& pointCoordinates.x < boxView.getLeft() + childView.getRight()
				&& pointCoordinates.y > boxView.getTop() + childView.getTop()
				&& pointCoordinates.y < boxView.getTop() + childView.getBottom();
	}

	/**
	 * Checks the dragged or resized box against the group bounds. If the inner box has left the
	 * group, the view snaps back to the stored frame; otherwise the new frame is sent to the
	 * device.
	 */
	@Override
	public void didFinishDragging() {
		if (sampleViewControllerDelegate != null) {

			// Blocks relayout by status notifications until onAnimationEnded runs.
			updateInProgress = true;

			final RectF imageBounds = new RectF(sampleViewControllerDelegate
					.getSampleGroupView().getLeft(),
					sampleViewControllerDelegate.getSampleGroupView().getTop(),
					sampleViewControllerDelegate.getSampleGroupView()
							.getRight(), sampleViewControllerDelegate
							.getSampleGroupView().getBottom());

			// Box centre in parent pixels, from its position and its layout-param size.
			final PointF newBoxCenterPositionInPixels = new PointF(boxView.getLeft()
					+ boxView.getLayoutParams().width / 2.0f, boxView.getTop()
					+ boxView.getLayoutParams().height / 2.0f);

			// The inner box is the view minus the handle margin on each side; the vertical margin
			// here also uses the icon width.
			RectF newInnerBoxBoundsInPixels = new RectF(
					boxView.getLeft()
							+ (FLIRMobileApplication.getDefaultIconWidth() * 0.8f)
							/ 2.0f,
					boxView.getTop()
							+ (FLIRMobileApplication.getDefaultIconWidth() * 0.8f)
							/ 2.0f,
					boxView.getLeft()
							+ boxView.getLayoutParams().width
							- (FLIRMobileApplication.getDefaultIconWidth() * 0.8f)
							/ 2.0f,
					boxView.getTop()
							+ boxView.getLayoutParams().height
							- (FLIRMobileApplication.getDefaultIconWidth() * 0.8f)
							/ 2.0f);

			final Handler.Callback onAnimationEnded = new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					updateInProgress = false;
					return true;
				}
			};

			// If the inner box is not inside the group, nothing is sent and the view returns to
			// the item's stored frame.
			if (!CGExtension.rectContainsRect(imageBounds,
					newInnerBoxBoundsInPixels)) {

				updateViewSizeAndPosition(item.getPercentageFrame(), true,
						onAnimationEnded);

			} else {

				// The first callback sends the new frame; the second only re-places the view from
				// the stored frame.
				nexusSensor.controlRequiredRequestOperation(

				(Activity) this.context, new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						// The x value is scaled to 0..100 before the division and the y value
						// after it; both give the same percentage of the group extent, as
						// updateViewSizeAndPosition places the box.
						PointF newBoxCenterPercentagePosition = new PointF(
								100.0f * (newBoxCenterPositionInPixels.x / sampleViewControllerDelegate
										.getSampleGroupView().getRight()),

								(newBoxCenterPositionInPixels.y / sampleViewControllerDelegate
										.getSampleGroupView().getBottom()) * 100.0f);

						// Left and top hold the centre percentages; right and bottom add the inner
						// box's size as a percentage of the group. For example, with a group 1000
						// wide, a view 240 wide and an icon 50 wide, that is 24 − 4 = 20, so right
						// = left + 20.
						RectF newBoxPercentagePositionWithCenteredCoordinates = new RectF();

						newBoxPercentagePositionWithCenteredCoordinates.left = newBoxCenterPercentagePosition.x;
						newBoxPercentagePositionWithCenteredCoordinates.top = newBoxCenterPercentagePosition.y;

						newBoxPercentagePositionWithCenteredCoordinates.right = newBoxPercentagePositionWithCenteredCoordinates.left
								+ (100.0f * boxView.getLayoutParams().width)
								/ imageBounds.width()
								- (100.0f * FLIRMobileApplication
										.getDefaultIconWidth() * 0.8f)
								/ imageBounds.width();
						newBoxPercentagePositionWithCenteredCoordinates.bottom = newBoxPercentagePositionWithCenteredCoordinates.top
								+ (100.0f * boxView.getLayoutParams().height)
								/ imageBounds.height()
								- (100.0f * FLIRMobileApplication
										.getDefaultIconHeight() * 0.8f)
								/ imageBounds.height();

						// The response is not checked: the view is re-placed from the item's frame
						// whatever the result.
						item.updateFrame(
								newBoxPercentagePositionWithCenteredCoordinates,

								new NexusCommandRequest.INexusCommandRequestResponseDelegate() {

									@Override
									public void handleResponse(
											JSONObject jsonResponse, Error error) {
										// update item size and position
										updateViewSizeAndPosition(
												item.getPercentageFrame(), true,
												onAnimationEnded);
									}

								});
						return true;
					}
				}, new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						updateViewSizeAndPosition(item.getPercentageFrame(),
								true, onAnimationEnded);
						return true;
					}

				});

			}
		}
	}

	/**
	 * Restores the stored frame with no callback, so updateInProgress is left as it is.
	 */
	@Override
	public void didCancelDragging() {
		updateViewSizeAndPosition(item.getPercentageFrame(), false, null);
	}

	/**
	 * For a resize, the edges opposite the dragged corner stay fixed. Width and height are held to
	 * at least two handle sizes, and the left or top margin moves only above that minimum, so a
	 * clamped box does not slide. For a move, only the margins change.
	 */
	@Override
	public void processDragEvent(MotionEvent event) {

		RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) boxView
				.getLayoutParams();

		if (isResizingBox) {

			if (squareAngleDragged != null) {
				switch (squareAngleDragged.getType()) {
				// Example with an icon width of 50, box right at 320 and touch x at 100: width =
				// 320 − 100 + 20 = 240 and leftMargin = 100 − 20 = 80.
				case TopLeft:

					relativeLayoutParams.width = Math.max(
							boxView.getRight()
									- (int) event.getX()
									+ (int) (FLIRMobileApplication
											.getDefaultIconWidth() * 0.8f / 2.0f),
							(int) (FLIRMobileApplication
									.getDefaultIconWidth()
									* 2.0f * 0.8f));

					relativeLayoutParams.height = Math.max(

					boxView.getBottom()
							- (int) event.getY()
							+ (int) (FLIRMobileApplication
									.getDefaultIconHeight() * 0.8f / 2.0f),

							(int) (FLIRMobileApplication
									.getDefaultIconHeight()
									* 2.0f * 0.8f));

					if (relativeLayoutParams.width > (int) (FLIRMobileApplication
							.getDefaultIconWidth()
							* 2.0f * 0.8f)) {

						relativeLayoutParams.leftMargin = (int) event.getX()
								- (int) (FLIRMobileApplication
										.getDefaultIconWidth() * 0.8f / 2.0f);
					}

					if (relativeLayoutParams.height > (int) (FLIRMobileApplication
							.getDefaultIconHeight()
							* 2.0f * 0.8f)) {
						relativeLayoutParams.topMargin = (int) event.getY()
								- (int) (FLIRMobileApplication
										.getDefaultIconHeight() * 0.8f / 2.0f);
					}

					break;

				// The left edge stays fixed; only the top margin follows the finger.
				case TopRight:

					relativeLayoutParams.width = Math.max((int) event.getX()
							- boxView.getLeft()
							+ (int) (FLIRMobileApplication
									.getDefaultIconWidth() * 0.8f / 2.0f),
							(int) (FLIRMobileApplication
									.getDefaultIconWidth()
									* 2.0f * 0.8f));

					relativeLayoutParams.height = Math.max(

					boxView.getBottom()
							- (int) event.getY()
							+ (int) (FLIRMobileApplication
									.getDefaultIconHeight() * 0.8f / 2.0f),

							(int) (FLIRMobileApplication
									.getDefaultIconHeight()
									* 2.0f * 0.8f));

					if (relativeLayoutParams.height > (int) (FLIRMobileApplication
							.getDefaultIconHeight()
							* 2.0f * 0.8f)) {
						relativeLayoutParams.topMargin = (int) event.getY()
								- (int) (FLIRMobileApplication
										.getDefaultIconHeight() * 0.8f / 2.0f);
					}

					break;

				// The top edge stays fixed; only the left margin follows the finger.
				case BottomLeft:
					relativeLayoutParams.width = Math.max(
							boxView.getRight()
									- (int) event.getX()
									+ (int) (FLIRMobileApplication
											.getDefaultIconWidth() * 0.8f / 2.0f),
							(int) (FLIRMobileApplication
									.getDefaultIconWidth()
									* 2.0f * 0.8f));

					relativeLayoutParams.height = Math.max((int) event.getY()
							- boxView.getTop()
							+ (int) (FLIRMobileApplication
									.getDefaultIconHeight() * 0.8f / 2.0f),
							(int) (FLIRMobileApplication
									.getDefaultIconHeight()
									* 2.0f * 0.8f));

					if (relativeLayoutParams.width > (int) (FLIRMobileApplication
							.getDefaultIconWidth()
							* 2.0f * 0.8f)) {
						relativeLayoutParams.leftMargin = (int) event.getX()
								- (int) (FLIRMobileApplication
										.getDefaultIconWidth() * 0.8f / 2.0f);
					}

					break;

				// Left and top both stay fixed, so only the size changes.
				case BottomRight:

					relativeLayoutParams.width = Math.max((int) event.getX()
							- boxView.getLeft()
							+ (int) (FLIRMobileApplication
									.getDefaultIconWidth() * 0.8f / 2.0f),
							(int) (FLIRMobileApplication
									.getDefaultIconWidth()
									* 2.0f * 0.8f));

					relativeLayoutParams.height = Math.max((int) event.getY()
							- boxView.getTop()
							+ (int) (FLIRMobileApplication
									.getDefaultIconHeight() * 0.8f / 2.0f),
							(int) (FLIRMobileApplication
									.getDefaultIconHeight()
									* 2.0f * 0.8f));
					break;

				}
				boxView.setLayoutParams(relativeLayoutParams);
			}

		} else {

			// Keeps the drag-start relative point under the finger. Example: margin 80, width 240,
			// fraction 0.25, touch x 200 and view left 80 give 80 + (200 − 80 − 60) = 140.
			relativeLayoutParams.leftMargin = (int) (relativeLayoutParams.leftMargin + (event
					.getX()
					- boxView.getLeft() - (relativeLayoutParams.width * moveRelativePosition.x)));

			relativeLayoutParams.topMargin = (int) (relativeLayoutParams.topMargin + (event
					.getY()
					- boxView.getTop() - (relativeLayoutParams.height * moveRelativePosition.y)));

			boxView.setLayoutParams(relativeLayoutParams);
		}

		// Runs for every event so that the handles follow the frame, even when no handle was
		// recorded.
		boxView.updateViewsPosition(relativeLayoutParams);

	}

	@Override
	public void didStartDragging(MotionEvent event) {

		// The corner hit test decides move or resize for the whole drag.
		squareAngleDragged = detectSelectedViewsForMotionEvent(event);
		isResizingBox = (squareAngleDragged != null);

		// Float division: a zero-size box gives infinity or NaN here, not an exception.
		moveRelativePosition
				.set((event.getX() - boxView.getLeft())
						/ (boxView.getRight() - boxView.getLeft()),
						(event.getY() - boxView.getTop())
								/ (boxView.getBottom() - boxView.getTop()));

	}

	/**
	 * Closes the popup so it does not outlive the view.
	 */
	@Override
	public void didDisappearedView() {
		if (popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();
	}

	/**
	 * Must be called to stop the two receivers registered in the constructor; it uses the same
	 * context.
	 */
	@Override
	public void unregisterLocalBroadcastNotifications() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(thgItemBoxChangedStatusNotificationNotificationBroadcastReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(thgItemWillBeDeletedNotificationNotificationNotificationBroadcastReceiver);
	}

	/*****************************************************************************************************************************
	 * NOTIFICATIONS METHODS AND VARIABLES
	 *****************************************************************************************************************************/

	private BroadcastReceiver thgItemBoxChangedStatusNotificationNotificationBroadcastReceiver = new BroadcastReceiver() {

		// The changed item is read from the shared notification map, and the receiver acts only
		// when it equals this controller's item.
		@Override
		public void onReceive(Context context, Intent intent) {

			THGBoxItem thgItem = (THGBoxItem) FLIRMobileApplication
					.getInstance()
					.getNotificationObjects()
					.get("THGItemBoxNotificationDataItem");

			if (thgItem != null && thgItem.equals(item)) {

				// No relayout while the user is dragging or a drag result is pending, so the view
				// is not moved under the finger.
				if (!boxView.isUserDraggingView() && !updateInProgress
						&& sampleViewControllerDelegate != null) {
					updateViewSizeAndPosition(item.getPercentageFrame(), true,
							null);
				}

				// The enabled state and alarm state are applied even when relayout is skipped.
				boxView.setEnabledView(item.isEnabled());
				boxView.setAlarmState(item.getAlarmState());

				updatePopupWindowContentFromItem();

			}

		}

	};

	/**
	 * When this item is about to be deleted, its popup is closed.
	 */
	private BroadcastReceiver thgItemWillBeDeletedNotificationNotificationNotificationBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			THGItem thgItem = (THGItem) FLIRMobileApplication.getInstance()
					.getNotificationObjects()
					.get("THGItemNotificationDataItem");

			if (thgItem != null && thgItem.equals(item)) {

				if (popupWindow != null)
					popupWindow.dismiss();

			}
		}

	};

}
