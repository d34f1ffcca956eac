/*
 * Compares every resource id constant in the generated R class with the id the packaged resources
 * resolve for the same type and name. Nested R classes are walked by reflection, styleable is
 * skipped, and names the resources don't know are passed over, so the final count proves that more
 * than 500 ids were actually compared.
 */
package pl.zenvetia.subbr;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RIdsTest {

    @Test
    public void everyPackagedResourceHasTheIdThatRJavaGivesIt() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getClasses()) {
            // styleable fields hold attribute arrays and indexes rather than resource ids, so
            // getIdentifier would have nothing to match them with.
            if (type.getSimpleName().equals("styleable"))
                continue;
            for (Field field : type.getFields()) {
                String name = field.getName();
                int id = resources.getIdentifier(name, type.getSimpleName(), "pl.zenvetia.subbr");
                // getIdentifier answers 0 for an unknown name, and style names written with dots
                // appear in R with underscores, so the dotted form is tried before the field is
                // skipped.
                if (id == 0 && type.getSimpleName().equals("style"))
                    id = resources.getIdentifier(name.replace('_', '.'), "style", "pl.zenvetia.subbr");
                if (id != 0) {
                    assertEquals(type.getSimpleName() + "/" + name, field.getInt(null), id);
                    checked++;
                }
            }
        }
        // Guards against a run that matches nothing, which would otherwise pass without a single
        // assertion.
        assertTrue(checked > 500);
    }
}
