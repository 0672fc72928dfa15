/*
 * Shows one menu item as a vertical button-and-label cell that follows the state of an
 * XmlItemProxy. prepare binds the proxy and loader, sets the label and starts the icon load, and
 * it must run before setProperty or the indicator methods, which dereference the proxy. Icons load
 * through updateButtonIcon, which checks lastIconUrl so that only the newest request is applied.
 * Loaded icons then go through prepareImage to setSizes, which scales the bitmap into the button
 * background and sets the cell's layout size from uiType and the available dimensions.
 * resetButtonIcon puts the launcher image back when a load cannot be applied.
 */
package com.zentetor.mobile.xmlmenu.viewcells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.mobile.R;
import com.zentetor.mobile.xmlmenu.loader.NexusSensorXmlLoader;
import com.zentetor.mobile.xmlmenu.parser.Icon;
import com.zentetor.mobile.xmlmenu.parser.Text;
import com.zentetor.mobile.xmlmenu.runtime.IXmlItemPropertyProvider;
import com.zentetor.mobile.xmlmenu.runtime.XmlItemProxy;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.utils.Utils;

public class XmlItemCell extends LinearLayout implements IXmlItemPropertyProvider {
    private boolean enabled = false;
    private TextView label = null;
    /**
     * URL of the most recently requested icon; updateButtonIcon writes it before loading, and
     * setProperty compares against it to skip reloading an unchanged icon.
     */
    private String lastIconUrl = "";
    private NexusSensorXmlLoader xmlLoader = null;
    private NexusSensor nexusSensor = null;
    /**
     * Bitmap that setSizes scales when it gets none; init seeds it from the launcher background,
     * and each setSizes call replaces it, so a later resizeCell reuses the last icon shown.
     */
    private Bitmap originalBitmap = null;

    protected XmlItemProxy itemControl = null;
    protected ImageButton button = null;
    protected int availableHeight = 0;
    protected int availableWidth = 0;
    /**
     * Only "Toolbar" changes how setSizes sizes the cell; any other value uses the grid sizing
     * from the available dimensions.
     */
    protected String uiType = "AdvancedPanel";

    public interface IXmlItemCellDelegate {
    }

    public XmlItemCell(Context context) {
        super(context);
        init(context);
    }

    public XmlItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XmlItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNexusSensor(NexusSensor nexusSensor) {
        this.nexusSensor = nexusSensor;
    }

    public XmlItemProxy getItemControl() {
        return itemControl;
    }

    public ImageButton getButton() {
        return button;
    }

    public void setAvailableHeight(int availableHeight) {
        this.availableHeight = availableHeight;
    }

    public void setAvailableWidth(int availableWidth) {
        this.availableWidth = availableWidth;
    }

    public void setUiType(String uiType) {
        this.uiType = uiType;
    }

    @Override
    public String getProperty(String propertyName, String itemId) {
        return "";
    }

    /**
     * Only "Value" is handled, and propertyName must be non-null. The icon is reloaded only when
     * the proxy's current icon URL differs from the last one requested; the label is refreshed
     * whenever the current text exists.
     */
    public void setProperty(String propertyName, String value) {
        if (propertyName.equals("Value")) {
            Icon icon = itemControl.getItem().getCurrentIcon();
            if (icon != null) {
                String url = icon.getIconUrl();
                if (!lastIconUrl.equals(url)) {
                    if (button != null) {
                        updateButtonIcon(this, xmlLoader, (button.getDrawable() != null) ?
                                button.getDrawable().getBounds() : null, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                resetButtonIcon(XmlItemCell.this, button, (button.getDrawable() != null) ?
                                        button.getDrawable().getBounds() : null, null);
                                return true;
                            }
                        });
                    }
                }
            }

            Text text = itemControl.getItem().getCurrentText();
            if (text != null) {
                label.setText(text.getDefaultText());
            }
        }
    }

    /**
     * Re-scales originalBitmap with the current uiType and available dimensions, without loading
     * anything.
     */
    public void resizeCell() {
        setSizes(XmlItemCell.this, null);
    }

    public void startTokenIndicator() {
        itemControl.setRequestingToken(true);
    }

    public void stopTokenIndicator() {
        itemControl.setRequestingToken(false);
    }

    public void startActivityIndicator() {
        itemControl.setRequestingCommand(true);
    }

    public void stopActivityIndicator() {
        itemControl.setRequestingCommand(false);
    }

    /**
     * The token and activity indicators are set only when the proxy reports a pending request;
     * nothing clears them here. The delegate is accepted but not stored at this level.
     */
    public void prepare(XmlItemProxy itemControl, NexusSensorXmlLoader xmlLoader, IXmlItemCellDelegate itemCellDelegate) {
        this.xmlLoader = xmlLoader;
        this.itemControl = itemControl;

        if (this.itemControl.isRequestingToken()) {
            startTokenIndicator();
        }

        if (this.itemControl.isRequestingCommand()) {
            startActivityIndicator();
        }

        // Unlike setProperty, this assumes getCurrentText returns non-null.
        label.setText(itemControl.getItem().getCurrentText().getDefaultText());
        // Captures the button drawable's current bounds once, so the load callback and the
        // fallback reset both see the same bounds.
        final Rect finalFrame = (button.getDrawable() != null) ? button.getDrawable().getBounds() : null;

        updateButtonIcon(XmlItemCell.this, xmlLoader, finalFrame, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                resetButtonIcon(XmlItemCell.this, button, finalFrame, null);
                return true;
            }
        });

        button.setEnabled(itemControl.isEnabled());
    }

    /**
     * Does nothing when the item has no current icon. Otherwise it records the URL on the cell,
     * then asks the loader for the bitmap and hands the result to prepareImage and on to setSizes.
     * The callback from the caller runs only when prepareImage reports no message.
     */
    public static void updateButtonIcon(final XmlItemCell cell, NexusSensorXmlLoader xmlLoader, final Rect size, final Handler.Callback callback) {
        final Icon icon = cell.getItemControl().getItem().getCurrentIcon();
        if (icon != null) {
            cell.lastIconUrl = icon.getIconUrl();

            final String loadStartUrl = cell.lastIconUrl;
            xmlLoader.loadXmlIcon(cell.lastIconUrl, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // A newer request changes lastIconUrl, so a late result for an older URL is
                    // dropped instead of overwriting the newer icon.
                    if (cell.lastIconUrl.equals(loadStartUrl)) {
                        String imageName = cell.lastIconUrl;
                        // A null message from the loader yields a null bitmap, which prepareImage
                        // replaces with the launcher image.
                        Bitmap bitmap = (message != null) ? (Bitmap) message.obj : null;
                        prepareImage(bitmap, imageName, size, 10.0f, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                if (message != null) {
                                    setSizes(cell, (Bitmap) message.obj);
                                } else if (callback != null) {
                                    callback.handleMessage(null);
                                }
                                return true;
                            }
                        });
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Decodes the launcher resource and sizes the cell with it. The callback runs after setSizes,
     * whether or not a message came back.
     */
    public static void resetButtonIcon(final XmlItemCell cell, final ImageButton button, Rect size, final Handler.Callback callback) {
        Bitmap bitmap = BitmapFactory.decodeResource(FLIRMobileApplication.getInstance().getResources(), R.drawable.ic_launcher_web);
        prepareImage(bitmap, "ic_launcher", size, 10.0f, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message != null) {
                    setSizes(cell, (Bitmap) message.obj);
                }
                if (callback != null) {
                    callback.handleMessage(null);
                }
                return true;
            }
        });
    }

    /**
     * A null bitmap is replaced by the launcher drawable. The callback then receives a Message
     * whose obj is that bitmap, synchronously on the calling thread.
     */
    public static void prepareImage(Bitmap bitmap, String imageName, final Rect size, final float cornerRadius, final Handler.Callback callback) {
        if (bitmap == null) {
            bitmap = Utils.getBitmapFromDrawable(FLIRMobileApplication.getInstance().getResources().getDrawable(R.drawable.ic_launcher_web));
        }

        Bitmap image = null;
        // image is null at this point, so this check passes whenever a callback is supplied.
        if (image == null && callback != null) {
            Message message = new Message();
            message.obj = bitmap;
            callback.handleMessage(message);
        }
    }

    /**
     * Private methods
     */
    private void init(Context context) {
        // Builds the fixed child order that the other methods rely on: the button first, centred,
        // then a single-line label that ends in an ellipsis.
        this.setOrientation(LinearLayout.VERTICAL);

        button = new ImageButton(context);
        // setBackground exists only from API 16 (Jelly Bean), so older releases use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(FLIRMobileApplication.getInstance().getResources().getDrawable(R.drawable.ic_launcher));
        } else {
            button.setBackground(FLIRMobileApplication.getInstance().getResources().getDrawable(R.drawable.ic_launcher));
        }
        // Gives setSizes a bitmap to scale before any icon has loaded.
        originalBitmap = Utils.getBitmapFromDrawable(button.getBackground());

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(button, buttonParams);

        LinearLayout.LayoutParams gravityButtonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
        gravityButtonParams.gravity = Gravity.CENTER;
        button.setLayoutParams(gravityButtonParams);

        label = new TextView(context);
        label.setTextColor(context.getResources().getColor(R.color.defaultWhiteTextColor));
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setSingleLine();

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        labelParams.gravity = Gravity.CENTER;
        // Margins are in pixels: 10 on the left, top and right, none below.
        labelParams.setMargins(10, 10, 10, 0);
        addView(label, labelParams);
    }

    /**
     * Sets the cell's layout size and scales the bitmap into the button background; a null bitmap
     * reuses originalBitmap. Toolbar cells get twice the launcher resource's pixel size; other
     * cells take a share of the available area.
     */
    private static void setSizes(XmlItemCell cell, Bitmap bitmap) {
        int itemCellAvailableWidth = 0;
        int itemCellAvailableHeight = 0;
        int itemCellAvailableMinSide = 0;

        if (bitmap == null) {
            bitmap = cell.originalBitmap;
        }

        // Stores the bitmap used, so later calls without a bitmap keep showing it.
        cell.originalBitmap = bitmap;

        if (cell.uiType.equals("Toolbar")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the resource's width and height into options without
            // decoding pixels.
            BitmapFactory.decodeResource(FLIRMobileApplication.getInstance().getResources(), R.drawable.ic_launcher, options);

            cell.setLayoutParams(new LinearLayout.LayoutParams(options.outWidth * 2, options.outHeight * 2));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                cell.button.setBackgroundDrawable(new BitmapDrawable(FLIRMobileApplication.getInstance().getResources(),
                        Bitmap.createScaledBitmap(bitmap, options.outWidth > 0 ? options.outWidth : 100, options.outHeight > 0 ? options.outHeight : 100, false)));
            } else {
                cell.button.setBackground(new BitmapDrawable(FLIRMobileApplication.getInstance().getResources(),
                        Bitmap.createScaledBitmap(bitmap, options.outWidth > 0 ? options.outWidth : 100, options.outHeight > 0 ? options.outHeight : 100, false)));
            }
        } else {
            // A cell takes a third of the available width and half of the height, and the icon is
            // a square with half the shorter side: 900 by 600 available gives a 300 by 300 cell
            // and a 150-pixel icon.
            itemCellAvailableWidth = cell.availableWidth / 3;
            itemCellAvailableHeight = cell.availableHeight / 2;

            cell.setLayoutParams(new LinearLayout.LayoutParams(itemCellAvailableWidth, itemCellAvailableHeight));

            itemCellAvailableMinSide = Math.min(itemCellAvailableWidth / 2, itemCellAvailableHeight / 2);

            // A side of zero or less, as happens before dimensions are set, falls back to a
            // 100-pixel icon.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                cell.button.setBackgroundDrawable(new BitmapDrawable(FLIRMobileApplication.getInstance().getResources(),
                        Bitmap.createScaledBitmap(bitmap, itemCellAvailableMinSide > 0 ? itemCellAvailableMinSide : 100, itemCellAvailableMinSide > 0 ? itemCellAvailableMinSide : 100, false)));
            } else {
                cell.button.setBackground(new BitmapDrawable(FLIRMobileApplication.getInstance().getResources(),
                        Bitmap.createScaledBitmap(bitmap, itemCellAvailableMinSide > 0 ? itemCellAvailableMinSide : 100, itemCellAvailableMinSide > 0 ? itemCellAvailableMinSide : 100, false)));
            }
        }
    }
}
