/*
 * Base for single-byte OBD values. formatResult takes byte A from the parent's working data,
 * passes it through transform, stores it and renders it with the metric or imperial unit.
 */
package com.torvivio.optimus.obdii.pid;

import java.util.Locale;

public class ObdIntCommand extends ObdParameter {
    
    // unformated value
    protected int value = -9999;
    
    public ObdIntCommand(ObdIntCommand other) {
        super(other);
    }
    
    public ObdIntCommand(String pid, String name, String metricUnit, String imperialUnit) {
        super(pid, name, metricUnit, imperialUnit);
    }
    
    public ObdIntCommand(String pid, String name, String metricUnit, String imperialUnit, String group) {
        super(pid, name, metricUnit, imperialUnit, group);
    }

    @Override
    public String formatResult() {
        String workingData = super.formatResult();
        
        if ("NODATA".equals(workingData)) {
            return "NODATA";
        }
        
        String A = workingData.substring(4, 6);
        value = transform(Integer.parseInt(A, 16));
        return isImperial() 
                ? String.format(Locale.US, "%s %s", Integer.toString(getImperialInt()), imperialUnit)
                : String.format(Locale.US, "%s %s", Integer.toString(value), metricUnit);
    }

    /**
     * Returns the metric value unchanged; subclasses override it when the imperial unit needs
     * conversion.
     */
    public int getImperialInt() {
        return value;
    }

    public int getInt() {
        return value;
    }
    
    protected int transform(int value) {
        return value; // no conversion by default
    }

}
