/*
 * Round-trip tests for PropertyContainer values. One sample holds every supported kind: a string,
 * booleans and numbers, a date, a string array, a null and a nested map. It is read back directly,
 * then after conversion to a msgpack value map, then after being written to LocalStorage's SQLite
 * text and loaded again. The same assertSample check runs on every path, so a type lost in any
 * conversion shows up as a failure.
 */
package com.dortaro.moca.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortaro.moca.history.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PropertyContainerTest {

    private static PropertyContainer sample() {
        PropertyContainer pc = new PropertyContainer();
        pc.setProperty("string", "café");
        pc.setProperty("bool", true);
        pc.setProperty("int", 42);
        pc.setProperty("long", 1700000000123L);
        pc.setProperty("float", 2.5f);
        pc.setProperty("double", 41.3851);
        pc.setProperty(Dimension.BIRTHDAY, new Date(1700000000999L));
        pc.setProperty("array", new String[]{"a", "b"});
        // Storing null keeps the key present, which assertSample checks with containsProperty.
        pc.setProperty("null", null);
        Tag tag = new Tag();
        tag.setName("vip");
        tag.setCreatedAt(5L);
        // The nested map is a Tag's serialized form, so rebuilding a Tag from it checks that
        // nested values survive the trip.
        pc.setProperty("map", tag.serialize().asValueMap());
        return pc;
    }

    private static void assertSample(PropertyContainer pc) {
        assertEquals("café", pc.getStringProperty("string"));
        assertEquals(Boolean.TRUE, pc.getBoolProperty("bool"));
        assertEquals(Integer.valueOf(42), pc.getIntegerProperty("int"));
        assertEquals(Long.valueOf(1700000000123L), pc.getLongProperty("long"));
        // A delta of 0 requires the float and the double to come back exactly, not merely close.
        assertEquals(2.5f, pc.getFloatProperty("float"), 0);
        assertEquals(41.3851, pc.getDoubleProperty("double"), 0);
        assertEquals(new Date(1700000000999L), pc.getDateProperty(Dimension.BIRTHDAY, null));
        assertArrayEquals(new String[]{"a", "b"}, pc.getStringArrayProperty("array"));
        assertTrue(pc.containsProperty("null"));
        assertNull(pc.getProperty("null"));
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) pc.getProperty("map");
        Tag tag = new Tag(PropertyContainer.fromObjectMap(map));
        assertEquals("vip", tag.getName());
        assertEquals(5L, tag.getCreatedAt());
    }

    @Test
    public void valuesReadBackThroughMsgpackValues() {
        assertSample(sample());
        // Rebuilding the container from its msgpack value map must give the same typed values as
        // the original.
        assertSample(new PropertyContainer(sample().asValueMap()));
    }

    @Test
    public void valuesReadBackThroughTheTextKeptInSqlite() throws Exception {
        // The storage is opened with a key containing a slash, a colon and an asterisk, so such
        // keys must work.
        LocalStorage storage = new LocalStorage(RuntimeEnvironment.getApplication(), "key/with:odd*chars");
        storage.setProperties("profile", sample());
        assertSample(storage.loadProperties("profile"));

        // Collection objects take a different storage path from profile properties, so both paths
        // are checked.
        storage.upsertCollectionObject("TAGS", "obj", sample());
        assertSample(storage.getCollectionObject("TAGS", "obj"));
        storage.close();
    }
}
