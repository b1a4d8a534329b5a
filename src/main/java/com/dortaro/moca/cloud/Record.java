package com.dortaro.moca.cloud;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.utils.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.packer.BufferPacker;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;
import org.msgpack.unpacker.BufferUnpacker;
import org.msgpack.unpacker.Unpacker;

/**
 * Encapsulates a set of {@link PropertyContainer} to be serialized to Moca
 * Cloud. The serialization format used is msgpack.
 * 
 */
public class Record {

    /**
     * Both fields are derived once from the same payload in the constructor and never change.
     */
    private String _payloadToken;
    private String _payloadBase64;

    protected Record(String payload) {
        assert payload != null;
        // MD5 over the payload keyed with the app secret, so changing either one changes the
        // token.
        _payloadToken = Strings.md5WithSecret(payload, MOCA.getAppSecret());
        _payloadBase64 = Strings.toBase64String(payload);
    }

    protected Record(byte[] payload) {
        assert payload != null;
        _payloadToken = Strings.md5WithSecret(payload, MOCA.getAppSecret());
        _payloadBase64 = Strings.toBase64(payload);
    }

    protected Record(JSONObject object) {
        this(object.toString());
    }

    public String getPayloadToken() {
        return _payloadToken;
    }

    public String getPayloadBase64() {
        return _payloadBase64;
    }

    // -----------------------------------------------------------------------
    // BUILDER CLASS
    // -----------------------------------------------------------------------

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Keeps containers in insertion order, and the packed array follows that order.
     */
    public static class Builder {

        List<PropertyContainer> _list = new LinkedList<PropertyContainer>();

        /*
         * Adds a PropertyContainer to the list of objects to be serialized as
         * msg pack.
         * 
         * @param pc the PropertyContainer to be added.
         */
        public Builder add(PropertyContainer pc) {
            _list.add(pc);
            return this;
        }

        /*
         * Builds the Record.
         */
        public Record build() throws IOException {
            int size = _list.size();
            // One container is packed as a bare map and several as an array of maps. Anything
            // reading build() output must accept both shapes.
            if (size == 1) {
                return new Record(packObjectRecord(_list.get(0)));
            } else if (size > 0) {
                return new Record(packObjectArrayRecord(_list));
            } else {
                throw new IllegalStateException("Cannot build empty record");
            }
        }

        /**
         * Packs an array even for one container, so the shape never depends on the count.
         */
        public Record buildAsArray() throws IOException {
            int size = _list.size();
            if (size > 0) {
                return new Record(packObjectArrayRecord(_list));
            } else {
                throw new IllegalStateException("Cannot build empty record");
            }
        }

    }

    // -----------------------------------------------------------------------
    // SERIALIZATION
    // -----------------------------------------------------------------------

    /**
     * Serialize a list of PropertyContainer to MessagePack format.
     * 
     * @param list the PropertyContainer to be serialized.
     */
    public static byte[] packObjectArrayRecord(
            List<PropertyContainer> list) throws IOException {
        MessagePack mp = new MessagePack();
        BufferPacker p = mp.createBufferPacker();

        // writeArrayBegin(N) followed by N maps
        // followed by writeArrayEnd
        p.writeArrayBegin(list.size());
        // The array header already carries list.size(), so exactly that many maps must follow.
        for (PropertyContainer pc : list) {
            writeSVMap(p, pc.asValueMap());
        }
        p.writeArrayEnd();

        return p.toByteArray();
    }

    /**
     * Serialize a single PropertyContainer to MessagePack format.
     * 
     * @param container the PropertyContainer to be serialized.
     */
    public static byte[] packObjectRecord(PropertyContainer container)
            throws IOException {
        MessagePack mp = new MessagePack();
        BufferPacker p = mp.createBufferPacker();
        writeSVMap(p, container.asValueMap());
        return p.toByteArray();
    }

    /**
     * Unpacks a raw message pack representation of a PropertyContainer into its
     * Value map.
     * 
     * @param data the raw data.
     * @return the deserialized PropertyContainer encapsulating a value map.
     * @throws IOException
     */
    public static PropertyContainer unpackObjectRecord(byte[] data) throws IOException {
        MessagePack mp = new MessagePack();
        BufferUnpacker up = mp.createBufferUnpacker(data);
        Map<String, Value> map = readSVMap(up);
        return new PropertyContainer(map);
    }
    
    private static void writeSVMap(Packer p, Map<String, Value> map)
            throws IOException {
        p.writeMapBegin(map.size());
        // Entries are written in the map's iteration order, so the bytes, and with them the token,
        // depend on that order.
        for (Map.Entry<String, Value> e : map.entrySet()) {
            p.write(e.getKey());
            p.write(e.getValue());
        }
        p.writeMapEnd();
    }

    private static Map<String, Value> readSVMap(Unpacker p) throws IOException {
        int nEntries = p.readMapBegin();
        // A HashMap, so the key order of the packed map is not kept.
        Map<String, Value> result = new HashMap<String, Value>(nEntries);
        for (int i = 0; i < nEntries; i++) {
            // Keys are read as strings, matching writeSVMap, which writes String keys.
            String key = p.readString();
            Value value = p.readValue();
            result.put(key, value);
        }
        p.readMapEnd();
        return result;
    }

}
