// Stand-in for SystemUI's context and resources (SystemUI is the host program, not rebuilt here):
// answers the names the module looks up in "com.android.systemui" and hands the rest to the base.
package com.android.systemui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;

public class SystemUIContext extends ContextWrapper {
    private static final String PACKAGE = "com.android.systemui";
    private static final int FIRST_ID = 0x7f990000;
    private static final List<String> NAMES = Arrays.asList("color/dark_mode_icon_color_single_tone",
            "string/accessibility_quick_settings_bluetooth_on", "string/accessibility_bluetooth_connected");
    private static final int DARK_MODE_ICON_COLOR = 0x99000000;
    private static final String[] TEXTS = {null, "Bluetooth on.", "Bluetooth connected."};

    private final Resources resources;

    public SystemUIContext(Context base) {
        super(base);
        final Resources baseResources = base.getResources();
        resources = new Resources(baseResources.getAssets(), baseResources.getDisplayMetrics(),
                baseResources.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                final int index = NAMES.indexOf(defType + "/" + name);
                // Only these three names in the SystemUI package get ids here, taken from their
                // place in NAMES; real SystemUI resolves every name through its own resource
                // table.
                return PACKAGE.equals(defPackage) && index >= 0 ? FIRST_ID + index
                        : super.getIdentifier(name, defType, defPackage);
            }

            @Override
            public int getColor(int id) {
                return id == FIRST_ID ? DARK_MODE_ICON_COLOR : super.getColor(id);
            }

            @Override
            public CharSequence getText(int id) {
                return id > FIRST_ID && id < FIRST_ID + TEXTS.length ? TEXTS[id - FIRST_ID] : super.getText(id);
            }
        };
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    @Override
    public String getPackageName() {
        return PACKAGE;
    }
}
