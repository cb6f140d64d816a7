/*
 * Picks a camera preview size from the sizes a device offers, as a selector function for the
 * camera library. The selector copies the offered sizes, sorts them by ascending area, and returns
 * the first one at least 640 pixels wide, falling back to the smallest.
 */
package es.jalbelor.digitratio.models;

import io.fotoapparat.parameter.Size;
import io.fotoapparat.parameter.selector.SelectorFunction;
import io.fotoapparat.util.CompareSizesByArea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CameraPreviewSizeSelector {

    private static final CompareSizesByArea COMPARATOR_BY_AREA = new CompareSizesByArea();

    public static SelectorFunction<Collection<Size>, Size> middleSize() {
        return new SelectorFunction<Collection<Size>, Size>() {
            @Override
            public Size select(Collection<Size> items) {
                // An empty collection yields null rather than a size.
                if(!items.isEmpty())
                {
                    // Sorting a copy leaves the caller's collection in its original order.
                    List<Size> sizes = new ArrayList<>(items);
                    Collections.sort(sizes,COMPARATOR_BY_AREA);

                    // Smallest size at least 640 wide, otherwise the smallest one
                    Size middleSize = sizes.get(0);
                    for(Size s : sizes)
                    {
                        // Order is by area, not width, so 640x360 (area 230400) is chosen before
                        // 600x800 (area 480000).
                        if(s.width >= 640)
                        {
                            middleSize = s;
                            break;
                        }
                    }
                    return middleSize;
                }
                return null;
            }
        };
    }
}
