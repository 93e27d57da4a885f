/*
 * Shows diagnostic trouble code status: a MIL lamp image, the time and distance driven with the
 * MIL on, and one ViewFlipper page per trouble code with a row of page images. Callers store a map
 * with setDataMap and call refresh. refresh reads known keys from that map and switches between
 * three panes (the code flipper, a no-code message or a disconnected message) by toggling
 * visibility. Distances are converted to miles when the settings_units preference is us or
 * imperial. initLayout must run before refresh, because refresh writes to the views that
 * initLayout looks up.
 */
package com.torvivio.caroo.view;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.file.StringUtils;
import com.torvivio.lib.file.UnitConverter;
import com.torvivio.optimus.obdii.pid.ObdParameter;
import com.torvivio.skids.R;

import java.util.Map;

public class MyCarDtcLayout extends LinearLayout {
    Activity activity = null;
    /**
     * Both inflaters come from the same system service. listInflater inflates the container once,
     * and itemInflater inflates one page per trouble code.
     */
    private LayoutInflater listInflater;
    private LayoutInflater itemInflater;

    private Context context = null;
    private Map dataMap = null;
    ViewFlipper flipper;
    private ImageView milLampView = null;
    private TextView runtimeText = null;
    private TextView distanceText = null;
    private TextView noCodeText = null;
    private TextView disconnectedText = null;

    private OnClickListener backClickListener = new DtcClickListener(this);
    private OnClickListener detailClickListener = new DtcActionClickListener(this);
    private OnTouchListener flipTouchListener = new DtcFlipTouchListener(this);

    float lastTouchX;
    float touchX;
    float touchY;
    Animation slideInLeft;
    Animation slideOutRight;
    Animation slideInRight;
    Animation slideOutLeft;

    /**
     * True for both us and imperial. Here its only effect is miles instead of km.
     */
    private boolean useImperial;

    public MyCarDtcLayout(Context context) {
        super(context);
        String units = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "settings_units", "meter");
        // Decided before initLayout, because initLayout ends with refresh.
        if (units.equals("us") || units.equals("imperial")) {
            useImperial = true;
        }
        initLayout(context);
    }

    public MyCarDtcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        String units = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "settings_units", "meter");
        if (units.equals("us") || units.equals("imperial")) {
            useImperial = true;
        }
        initLayout(context);
    }

    /**
     * Non-positive input returns null, but refresh only calls this with a positive number;
     * otherwise the "--" placeholder stays.
     */
    private String formatDistance(final double measure) {
        if (measure > 0) {
            if (useImperial) {
                return String.format("%.2f miles", UnitConverter.kilometersToMiles(measure));
            } else {
                return String.format("%.2f km", measure);
            }
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the indicator from scratch, one image per flipper page, drawing the displayed page
     * with dtc_current_page and every other page with dtc_other_page. With three codes and the
     * second page shown, it adds three images and only the one with id 1 uses the current-page
     * drawable.
     */
    public void updatePageIndicator() {
        LinearLayout indicator = (LinearLayout) findViewById(R.id.page_pane);
        if (indicator.getChildCount() > 0) {
            // removeViewsInLayout removes the children without requesting a new layout; the
            // addView calls below do request one.
            indicator.removeViewsInLayout(0, indicator.getChildCount());
        }

        for (int i = 0; i < flipper.getChildCount(); i++) {
            ImageView pageView = new ImageView(context);
            // Ids are the page indexes 0 to n-1.
            pageView.setId(i);

            int current = flipper.getDisplayedChild();
            if (i == current) {
                pageView.setImageResource(R.drawable.dtc_current_page);
            } else {
                pageView.setImageResource(R.drawable.dtc_other_page);
            }

            indicator.addView(pageView);
        }

    }

    public void setActivity(Activity act) {
        this.activity = act;
    }

    void initLayout(Context context) {
        this.context = context;

        listInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        itemInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The inflated root is attached by addView, and the findViewById lookups below work
        // because it is now a child of this view.
        addView(listInflater.inflate(R.layout.mycar_dtclist, this, false));

        milLampView = (ImageView) findViewById(R.id.image_mil_lamp);
        runtimeText = (TextView) findViewById(R.id.text_mil_runtime);
        distanceText = (TextView) findViewById(R.id.text_mil_distance);
        noCodeText = (TextView) findViewById(R.id.text_no_code);
        disconnectedText = (TextView) findViewById(R.id.text_disconnected);
        flipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        flipper.setOnTouchListener(flipTouchListener);

        slideInLeft = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_left);
        slideInRight = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_right);
        slideOutLeft = AnimationUtils.loadAnimation(this.context, R.anim.slide_out_left);
        slideOutRight = AnimationUtils.loadAnimation(this.context, R.anim.slide_out_right);

        Button backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(backClickListener);

        Button detailButton = (Button) findViewById(R.id.button_detail);
        detailButton.setOnClickListener(detailClickListener);

        // Starts in the disconnected state.
        refresh(false, 0);
    }

    /**
     * Both readings are reset to "--" on every call and refilled only from valid data. When
     * connected but the map is null or lacks "Trouble Codes", only this reset happens, and the
     * three panes keep their previous visibility.
     */
    public void refresh(boolean connected, int page) {
        runtimeText.setText("--");
        distanceText.setText("--");
        if (!connected) {
            flipper.setVisibility(View.GONE);
            noCodeText.setVisibility(View.GONE);
            disconnectedText.setVisibility(View.VISIBLE);
        } else if (dataMap != null && dataMap.containsKey("Trouble Codes")) {
            if (dataMap.containsKey("MIL Status")) {
                String milStatus = (String) dataMap.get("MIL Status");
                // Any MIL Status other than "on" or "off" keeps the previously shown lamp image.
                if (milStatus.equals("on")) {
                    milLampView.setImageResource(R.drawable.mil_on);
                } else if (milStatus.equals("off")) {
                    milLampView.setImageResource(R.drawable.mil_off);
                }
            }

            if (dataMap.containsKey("Time run with MIL on")) {
                String runtime = (String) dataMap.get("Time run with MIL on");
                if (runtime != null && !ObdParameter.isNoData(runtime)) {
                    // The minute unit string is appended as-is to the raw runtime value.
                    runtimeText.setText(runtime
                            + context.getString(R.string.unit_min));
                }
            }
            if (dataMap.containsKey("Distance with MIL on")) {
                final String value = (String) dataMap.get("Distance with MIL on");
                if (value != null && !ObdParameter.isNoData(value)) {
                    // Only the first token of the value is parsed. A parsed 12.5 gives "12.50 km"
                    // with metric settings, or its mile conversion otherwise.
                    final String firstValue = StringUtils.firstToken(value);
                    if (firstValue != null) {
                        double number = StringUtils.parseDoubleOrDefault(firstValue);
                        if (number > 0) {
                            distanceText.setText(formatDistance(number));
                        }
                    }
                }
            }

            String troubleCode = (String) dataMap.get("Trouble Codes");

            CarooLog.info("MyCarDtcLayout", "troubleCode:"+troubleCode);
            // A value containing "No trouble code", or a no-data marker, shows the no-code message
            // instead of pages.
            if ((troubleCode != null) && !troubleCode.contains("No trouble code")
                    && !ObdParameter.isNoData(troubleCode)) {
                flipper.setVisibility(View.VISIBLE);
                noCodeText.setVisibility(View.GONE);
                disconnectedText.setVisibility(View.GONE);
                // Old pages are removed first, so codes from an earlier refresh do not remain.
                flipper.removeAllViews();

                // Each newline-separated code becomes one page. The first letter P, B, C or U
                // selects its own description string and background drawable; any other letter
                // leaves the description empty and sets no background here.
                String[] troubleCodeList = troubleCode.split("\n");

                for (String code : troubleCodeList) {
                    // Inflated with a null parent, so the item root's XML layout parameters are
                    // not applied; the flipper supplies its own when the page is added.
                    View codeItem = itemInflater.inflate(R.layout.dtc_code_item, null);

                    ImageView iconView = (ImageView) codeItem.findViewById(R.id.image_code_icon);
                    TextView codeTextView = (TextView) codeItem.findViewById(R.id.text_dtc_code);
                    TextView descTextView = (TextView) codeItem.findViewById(R.id.text_dtc_desc);

                    codeTextView.setText(code);
                    String desc = new String();

                    if (code.startsWith("P")) {
                        desc = context.getString(R.string.trouble_code_P);
                        iconView.setBackgroundResource(R.drawable.code_powertrain);
                    } else if (code.startsWith("B")) {
                        desc = context.getString(R.string.trouble_code_B);
                        iconView.setBackgroundResource(R.drawable.code_body);
                    }
                    if (code.startsWith("C")) {
                        desc = context.getString(R.string.trouble_code_C);
                        iconView.setBackgroundResource(R.drawable.code_chasis);
                    }
                    if (code.startsWith("U")) {
                        desc = context.getString(R.string.trouble_code_U);
                        iconView.setBackgroundResource(R.drawable.code_network);
                    }
                    descTextView.setText(desc);
                    flipper.addView(codeItem);
                }
                if (flipper.getChildCount() > 0) {
                    // The indicator is rebuilt only in this branch; the no-code and disconnected
                    // states leave it as it was.
                    updatePageIndicator();
                }
            } else {
                flipper.setVisibility(View.GONE);
                noCodeText.setVisibility(View.VISIBLE);
                disconnectedText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setDataTableText(Map newMap) {

    }

    public void setVonDataTableText(Map newMap) {

    }

    /**
     * Only stores the map by reference; call refresh to show it.
     */
    public void setDataMap(Map dataMap) {
        this.dataMap = dataMap;
    }
}
