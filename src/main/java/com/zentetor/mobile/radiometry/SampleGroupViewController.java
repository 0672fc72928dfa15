/*
 * Keeps one sample controller per thermography item and hosts their views in a single transparent
 * RelativeLayout that does not clip its children. reloadData asks the data source for four item
 * lists: spot and box lists, each for arguments 1 and 2. Each list arrives through its own
 * callback. Once all four have arrived, it rebuilds the samples. Controllers whose item equals a
 * new item are reused, new controllers are built by thermography type, and leftover controllers
 * have their receivers unregistered. The delegate is told after each rebuild. The class also
 * serves as each sample controller's delegate by handing it the group view.
 */
package com.zentetor.mobile.radiometry;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zentetor.mobile.radiometry.samples.BoxSampleViewController;
import com.zentetor.mobile.radiometry.samples.SampleViewController;
import com.zentetor.mobile.radiometry.samples.SpotSampleViewController;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.IRDevice;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.IThermographyItemsDataSource;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGBoxItem;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGItem;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry.THGSpotItem;

import java.util.ArrayList;
import java.util.List;

public class SampleGroupViewController implements SampleViewController.ISampleViewControllerDelegate {

	public interface ISampleGroupViewControllerDelegate {
		void didFinishReloadData(SampleGroupViewController sampleGroupViewController);
	}

	private IThermographyItemsDataSource sampleGroupViewControllerDataSource = null;

	private ISampleGroupViewControllerDelegate sampleGroupViewControllerDelegate = null;

	private ViewGroup viewGroup = null;

	private IRDevice irDevice = null;
	
	private NexusSensor nexusSensor = null;
	
	/**
	 * Insertion order is the reload order: screen spots, geo spots, screen boxes, geo boxes.
	 * reloadData replaces this field with a new list object, so a list obtained from getSamples()
	 * before a reload no longer reflects the group afterwards.
	 */
	private List<SampleViewController> samples = new ArrayList<SampleViewController>();

	/**
	 * Clipping is turned off for both children and padding so sample views may draw beyond this
	 * layout's bounds.
	 */
	public SampleGroupViewController(Context context, NexusSensor theNexusSensor) {
		viewGroup = new RelativeLayout(context);
		viewGroup.setBackgroundColor(Color.TRANSPARENT);
		viewGroup.setClipChildren(false);
		viewGroup.setClipToPadding(false);
		nexusSensor = theNexusSensor;
	}
	
	public void setSampleGroupViewControllerDataSource(IThermographyItemsDataSource sampleGroupViewControllerDataSource) {
		this.sampleGroupViewControllerDataSource = sampleGroupViewControllerDataSource;
	}
	
	public void setSampleGroupViewControllerDelegate(ISampleGroupViewControllerDelegate sampleGroupViewControllerDelegate) {
		this.sampleGroupViewControllerDelegate = sampleGroupViewControllerDelegate;
	}
	
	public ViewGroup getViewGroup() {
		return this.viewGroup;
	}
	
	public void setIrDevice(IRDevice irDevice) {
		this.irDevice = irDevice;
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by a caller alter the group's own state.
	 */
	public List<SampleViewController> getSamples() {
		return samples;
	}
	
	public SampleViewController getSample(THGItem item) {
		return getSample(item, this.samples);
	}

	/**
	 * Does a linear scan using equals and returns the first controller whose item matches, or null
	 * if none does. Controllers with a null item are skipped and never match.
	 */
	public SampleViewController getSample(THGItem item, List<SampleViewController> samples) {
		SampleViewController ret = null;
		for (SampleViewController sample : samples) {
			if ((sample.getItem() != null) && (sample.getItem().equals(item))) {
				ret = sample; 
				break;
			}
		}
		return ret;
	}
	
	/**
	 * The index must be within the list, otherwise List.get throws IndexOutOfBoundsException
	 * before anything is removed.
	 */
	public void removeSample(int index) {
		removeSampleViewController(this.samples.get(index));
	}
	
	/**
	 * Detaches the view from whatever parent currently holds it, not only this group, and
	 * unregisters the sample's receivers. A null sample is tolerated and changes nothing.
	 */
	public void removeSampleViewController(SampleViewController sample) {
		if ((sample != null) && (sample.getView() != null) && (sample.getView().getParent() != null)) {
			((ViewGroup)sample.getView().getParent()).removeView(sample.getView());
		}
		if (sample != null) {
			sample.unregisterLocalBroadcastNotifications();
		}
		this.samples.remove(sample);
	}

	/**
	 * Matches the exact runtime class, so subclasses of classType are not included. When nothing
	 * matches it returns null rather than an empty list.
	 */
	public List<SampleViewController> getSamples(Class classType) {
		List<SampleViewController> ret = null;
		for (SampleViewController sample : this.samples) {
			if (sample.getClass().equals(classType)) {
				if (ret == null)
						ret = new ArrayList<SampleViewController>();
				ret.add(sample);
			}
		}
		return ret;
	}

	/**
	 * The four requests may answer in any order. Each callback stores its list and then runs the
	 * check, and only the call that supplies the last missing list triggers a rebuild. Any later
	 * callback, once all four slots are filled, triggers another full rebuild with the replaced
	 * list. A null message or a null obj leaves its slot empty and blocks the rebuild. Without a
	 * data source nothing is requested and the delegate is never called.
	 */
	public void reloadData() {
		// single-element holders filled in by the callbacks; the samples are rebuilt once all four lists have arrived
		final List<THGItem>[] screenSpotItems = new List[]{null};
		final List<THGItem>[] geoSpotItems = new List[]{null};
		final List<THGItem>[] screenBoxItems = new List[]{null};
		final List<THGItem>[] geoBoxItems = new List[]{null};
		final Callback postNotificationIfAllUpdated = new Callback() {

			@Override
			public boolean handleMessage(Message message) {
				if ((screenSpotItems[0] != null) && (geoSpotItems[0] != null) && (screenBoxItems[0] != null) && (geoBoxItems[0] != null)) {
					final List<THGItem> thgItems = new ArrayList<THGItem>();
					thgItems.addAll(screenSpotItems[0]);
					thgItems.addAll(geoSpotItems[0]);
					thgItems.addAll(screenBoxItems[0]);
					thgItems.addAll(geoBoxItems[0]);
					
					// The old controllers are copied before the field is replaced so they can
					// still be matched against the new items below.
					final List<SampleViewController> oldSamples = new ArrayList<SampleViewController>(samples);
					samples = new ArrayList<SampleViewController>();
					// This step only detaches views from the group and keeps their receivers
					// registered, because reused controllers are re-added by insertSample.
					for (SampleViewController sample : oldSamples) {
						removeSample(sample);
					}
					for (THGItem item : thgItems) {
						// For example, with old samples A (item x) and B (item y) and new items
						// [y, z], B is reused and taken out of oldSamples, and z gets a new
						// controller. A stays in oldSamples and is unregistered below. Removing
						// each reused controller stops two equal items from claiming the same one.
						SampleViewController sample = getSample(item, oldSamples);
						if (sample != null) {
							oldSamples.remove(sample);
						} else {
							sample = createSample(item);
						}
						insertSample(sample);
					}
					// The samples whose item is gone are discarded.
					for (SampleViewController sample : oldSamples) {
						sample.unregisterLocalBroadcastNotifications();
					}
					
					if (sampleGroupViewControllerDelegate != null) {
						sampleGroupViewControllerDelegate.didFinishReloadData(SampleGroupViewController.this);
					}
				}
				return true;
			}
		};
		final Callback addTHGScreenSpots = new Callback() {

			@Override
			public boolean handleMessage(Message message) {
				if (message != null) {
					screenSpotItems[0] = (List<THGItem>)message.obj;
					postNotificationIfAllUpdated.handleMessage(null);
				}
				return true;
			}
		};
		final Callback addTHGGeoSpots = new Callback() {

			@Override
			public boolean handleMessage(Message message) {
				if (message != null) {
					geoSpotItems[0] = (List<THGItem>)message.obj;
					postNotificationIfAllUpdated.handleMessage(null);
				}
				return true;
			}
			
		};
		final Callback addTHGScreenBoxes = new Callback() {

			@Override
			public boolean handleMessage(Message message) {
				if (message != null) {
					screenBoxItems[0] = (List<THGItem>)message.obj;
					postNotificationIfAllUpdated.handleMessage(null);
				}
				return true;
			}
		};
		final Callback addTHGGeoBoxes = new Callback() {

			@Override
			public boolean handleMessage(Message message) {
				if (message != null) {
					geoBoxItems[0] = (List<THGItem>)message.obj;
					postNotificationIfAllUpdated.handleMessage(null);
				}
				return true;
			}
			
		};

		if (sampleGroupViewControllerDataSource != null) {
			sampleGroupViewControllerDataSource.getThermographySpotItemList(1, addTHGScreenSpots);
			sampleGroupViewControllerDataSource.getThermographySpotItemList(2, addTHGGeoSpots);
			sampleGroupViewControllerDataSource.getThermographyBoxItemList(1, addTHGScreenBoxes);
			sampleGroupViewControllerDataSource.getThermographyBoxItemList(2, addTHGGeoBoxes);
		}
	}

	/**
	 * Type 1 builds a spot controller and type 2 a box controller. The casts require the item to
	 * be a THGSpotItem or THGBoxItem respectively. Any other type yields null.
	 */
	private SampleViewController createSample(THGItem item) {
		SampleViewController ret = null;
		switch(item.getThermographyType()) {
			case 1:
				ret = new SpotSampleViewController(this.viewGroup.getContext(), (THGSpotItem)item, this.nexusSensor, this);
				break;
			case 2:
				ret = new BoxSampleViewController(this.viewGroup.getContext(), (THGBoxItem)item, this.nexusSensor, this);
				break;
			default:
				break;
		}
		return ret;
	}
	
	/**
	 * The view is added with MATCH_PARENT params first, and updateViewSizeAndPosition runs only
	 * after the view is attached to this group.
	 */
	private void insertSample(SampleViewController sample) {
		this.samples.add(sample);
		if (sample.getView() != null) {
			sample.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			this.viewGroup.addView(sample.getView());
			sample.updateViewSizeAndPosition();
			Rect childRect = new Rect(sample.getView().getLeft(),sample.getView().getTop(),sample.getView().getRight(),sample.getView().getBottom());
			Rect parentRect = new Rect(getViewGroup().getLeft(), getViewGroup().getTop(),getViewGroup().getRight(),getViewGroup().getBottom());
		}
	}
	
	/**
	 * Only detaches the view from this group. Unlike removeSampleViewController, it leaves the
	 * receivers registered and the samples list untouched.
	 */
	private void removeSample(SampleViewController sample) {
		if ((sample != null) && (sample.getView() != null)) {
			this.viewGroup.removeView(sample.getView());
		}
	}

	/**
	 * Hands sample controllers the same layout that getViewGroup returns.
	 */
	@Override
	public ViewGroup getSampleGroupView() {
		return viewGroup;
	}
	
	
}
