/*
 * Stand-in for the multi-value database server (test host, not a product part): the messages it
 * reads and writes, in the framing and encoding of the project's own reader and writer.
 */
package com.belrevan.jremote.standin;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JSubroutineParameters;
import com.belrevan.jremote.io.IByteObject;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;
import com.belrevan.jremote.io.ObjectFactory;
import com.belrevan.jremote.io.exception.UnknownTypeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Wire {

    private Wire() {
    }

    /** Field layout of each request: I an int, O any other value, P a counted list of pairs. */
    static final Map<Integer, String> REQUESTS = layouts("15:O", "111:OOOI", "112:OOO", "402:OI", "201:IOO",
            "202:IOOO", "203:OO", "204:OO", "205:O", "206:O", "207:O", "208:O", "209:OO", "210:O", "211:", "212:",
            "213:", "214:O", "215:O", "216:O", "217:O", "218:O", "219:", "220:OO", "221:O", "222:", "223:IOO",
            "224:OOO", "225:IOO", "226:OO", "227:II", "228:O", "229:P", "230:IIIIO", "231:O", "232:I", "233:O",
            "504:O");

    static Map<Integer, String> layouts(String... entries) {
        Map<Integer, String> layouts = new HashMap<Integer, String>();
        for (String entry : entries) {
            String[] parts = entry.split(":", -1);
            layouts.put(Integer.parseInt(parts[0]), parts[1]);
        }
        return layouts;
    }

    /** Makes the messages of the given layouts, and parameter lists and select lists. */
    static ObjectFactory factory(final Map<Integer, String> layouts) {
        return new ObjectFactory() {
            @Override
            protected JBaseSerializable createObject(int type) throws UnknownTypeException {
                if (type == 103) {
                    return new JSubroutineParameters();
                }
                if (type == 404) {
                    return new SelectList();
                }
                if (!layouts.containsKey(type)) {
                    throw new UnknownTypeException(type);
                }
                return new Message(type, layouts.get(type));
            }
        };
    }

    /** A request read by its layout. */
    static class Message implements JBaseSerializable {
        final int type;
        final String layout;
        final List<Object> fields = new ArrayList<Object>();

        Message(int type, String layout) {
            this.type = type;
            this.layout = layout;
        }

        @Override
        public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
            for (char field : layout.toCharArray()) {
                if (field == 'I') {
                    fields.add(reader.readInt());
                } else if (field == 'O') {
                    fields.add(reader.readObject());
                } else {
                    int count = reader.readInt();
                    for (int i = 0; i < 2 * count; i++) {
                        fields.add(reader.readObject());
                    }
                }
            }
        }

        int i(int index) {
            return (Integer) fields.get(index);
        }

        String s(int index) {
            Object value = fields.get(index);
            return value == null ? "" : value instanceof IByteObject ? new String(bytes(index), Server.UTF8) : (String) value;
        }

        /** The raw bytes of a byte object field (null for a null object). */
        byte[] bytes(int index) {
            Object value = fields.get(index);
            return value == null ? null : ((IByteObject) value).getBytes();
        }

        @Override
        public void writeObject(JBaseObjectWriter writer, int version) {
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return 0;
        }
    }

    /** A reply: ints, strings, byte arrays (sent as byte objects), objects and null objects. */
    static class Reply implements JBaseSerializable {
        final int type;
        final int version;
        final Object[] fields;

        Reply(int type, int version, Object... fields) {
            this.type = type;
            this.version = version;
            this.fields = fields;
        }

        @Override
        public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
            for (Object field : fields) {
                if (field instanceof Integer) {
                    writer.writeInt((Integer) field);
                } else if (field instanceof String) {
                    writer.writeObject((String) field);
                } else if (field instanceof byte[]) {
                    writer.writeObject((IByteObject) new JDynArray((byte[]) field));
                } else if (field instanceof IByteObject) {
                    writer.writeObject((IByteObject) field);
                } else {
                    writer.writeObject((JBaseSerializable) field);
                }
            }
        }

        @Override
        public void readObject(JBaseObjectReader reader, int version) {
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return version;
        }
    }

    /** A select list page (type 404, version 1). */
    static class SelectList implements JBaseSerializable {
        int id = -1;
        List<String> keys = new ArrayList<String>();
        List<byte[]> records;
        List<Integer> updated = new ArrayList<Integer>();

        SelectList() {
        }

        SelectList(int id, List<String> keys, List<byte[]> records) {
            this.id = id;
            this.keys = keys;
            this.records = records;
        }

        @Override
        public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
            id = reader.readInt();
            if (id >= 0) {
                for (int n = reader.readInt(); n > 0; n--) {
                    keys.add(reader.readString());
                }
                if (reader.readInt() == 1) {
                    records = new ArrayList<byte[]>();
                    for (int n = reader.readInt(); n > 0; n--) {
                        IByteObject record = (IByteObject) reader.readObject();
                        records.add(record == null ? null : record.getBytes());
                    }
                    for (int n = reader.readInt(); n > 0; n--) {
                        updated.add(reader.readInt());
                    }
                }
            }
        }

        @Override
        public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
            writer.writeInt(id);
            if (id >= 0) {
                writer.writeInt(keys.size());
                for (String key : keys) {
                    writer.writeObject(key);
                }
                writer.writeInt(records == null ? 0 : 1);
                if (records != null) {
                    writer.writeInt(records.size());
                    for (byte[] record : records) {
                        writer.writeObject(record == null ? null : (IByteObject) new JDynArray(record));
                    }
                    writer.writeInt(0);
                }
            }
        }

        @Override
        public int getType() {
            return 404;
        }

        @Override
        public int getVersion() {
            return 1;
        }
    }
}
