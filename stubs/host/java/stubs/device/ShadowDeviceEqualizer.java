// Stands in for the device's equalizer effect: a Robolectric shadow of android.media.audiofx.Equalizer
// with 5 bands (60 Hz .. 14 kHz), a -15..+15 dB level range and a few named presets. Like the
// device's effect engine, all Equalizers on one audio session share one state (current preset and
// band levels); setting a band level makes the preset "custom" (-1). Registered in
// robolectric.properties (shadows=stubs.device.ShadowDeviceEqualizer).
package stubs.device;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowEqualizer {
    /** Parameter codes of the platform's equalizer effect (Equalizer.PARAM_*). */
    private static final int NUM_BANDS = 0, LEVEL_RANGE = 1, BAND_LEVEL = 2, CENTER_FREQ = 3,
            BAND_FREQ_RANGE = 4, GET_BAND = 5, CURRENT_PRESET = 6, NUM_PRESETS = 7,
            PRESET_NAME = 8, PROPERTIES = 9;

    /**
     * In this stub the level range is fixed at -1500..1500 millibels for every session. On a
     * device, Equalizer reports whatever range the device's effect engine gives.
     */
    public static final short MIN_LEVEL = -1500, MAX_LEVEL = 1500;
    /** Band centres and edges in milliHertz. */
    private static final int[] CENTER = {60000, 230000, 910000, 3600000, 14000000};
    private static final int[] EDGE = {30000, 120000, 460000, 1800000, 7000000, 20000000};
    private static final String[] PRESET_NAMES = {"Normal", "Classical", "Dance", "Flat", "Jazz",
            "Pop", "Rock"};
    private static final short[][] PRESET_LEVELS = {
        {300, 0, 0, 0, 300},
        {500, 300, -200, 400, 400},
        {600, 0, 200, 400, 100},
        {0, 0, 0, 0, 0},
        {400, 200, -200, 200, 500},
        {-100, 200, 500, 100, -200},
        {500, 300, -100, 300, 500},
    };

    private static final class State {
        short preset = 0;
        short[] levels = PRESET_LEVELS[0].clone();
    }

    private static final Map<Integer, State> SESSIONS = new HashMap<>();

    /** Forgets every session's settings (the device's effect engine restarting). */
    @Resetter
    public static synchronized void resetDevice() {
        SESSIONS.clear();
    }

    private State state() {
        synchronized (ShadowDeviceEqualizer.class) {
            return SESSIONS.computeIfAbsent(getAudioSession(), s -> new State());
        }
    }

    @Implementation
    @Override
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer p = ByteBuffer.wrap(param, 0, psize).order(ByteOrder.nativeOrder());
        ByteBuffer out = ByteBuffer.allocate(Math.max(vsize, 64)).order(ByteOrder.nativeOrder());
        int code = p.getInt();
        int arg = psize >= 8 ? p.getInt() : 0;
        State s = state();
        synchronized (s) {
            switch (code) {
                case NUM_BANDS: out.putShort((short) CENTER.length); break;
                case LEVEL_RANGE: out.putShort(MIN_LEVEL).putShort(MAX_LEVEL); break;
                case BAND_LEVEL:
                    if (!band(arg)) return AudioEffect.ERROR_BAD_VALUE;
                    out.putShort(s.levels[arg]);
                    break;
                case CENTER_FREQ:
                    if (!band(arg)) return AudioEffect.ERROR_BAD_VALUE;
                    out.putInt(CENTER[arg]);
                    break;
                case BAND_FREQ_RANGE:
                    if (!band(arg)) return AudioEffect.ERROR_BAD_VALUE;
                    out.putInt(EDGE[arg]).putInt(EDGE[arg + 1]);
                    break;
                case GET_BAND: {
                    short b = 0;
                    while (b < CENTER.length - 1 && arg > EDGE[b + 1]) b++;
                    out.putShort(b);
                    break;
                }
                case CURRENT_PRESET: out.putShort(s.preset); break;
                case NUM_PRESETS: out.putShort((short) PRESET_NAMES.length); break;
                case PRESET_NAME:
                    if (arg < 0 || arg >= PRESET_NAMES.length) return AudioEffect.ERROR_BAD_VALUE;
                    out.put(PRESET_NAMES[arg].getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
                    break;
                case PROPERTIES:
                    out.putShort(s.preset).putShort((short) CENTER.length);
                    for (short level : s.levels) out.putShort(level);
                    break;
                default:
                    return AudioEffect.ERROR_BAD_VALUE;
            }
        }
        int n = out.position();
        if (n > vsize) return AudioEffect.ERROR_BAD_VALUE;
        System.arraycopy(out.array(), 0, value, 0, n);
        return n;
    }

    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer p = ByteBuffer.wrap(param, 0, psize).order(ByteOrder.nativeOrder());
        ByteBuffer v = ByteBuffer.wrap(value, 0, vsize).order(ByteOrder.nativeOrder());
        int code = p.getInt();
        int arg = psize >= 8 ? p.getInt() : 0;
        State s = state();
        synchronized (s) {
            switch (code) {
                case BAND_LEVEL: {
                    short level = v.getShort();
                    if (!band(arg) || level < MIN_LEVEL || level > MAX_LEVEL) {
                        return AudioEffect.ERROR_BAD_VALUE;
                    }
                    s.levels[arg] = level;
                    s.preset = -1;
                    return AudioEffect.SUCCESS;
                }
                case CURRENT_PRESET: {
                    short preset = v.getShort();
                    if (preset < 0 || preset >= PRESET_NAMES.length) return AudioEffect.ERROR_BAD_VALUE;
                    s.preset = preset;
                    s.levels = PRESET_LEVELS[preset].clone();
                    return AudioEffect.SUCCESS;
                }
                case PROPERTIES: {
                    short preset = v.getShort();
                    short bands = v.getShort();
                    if (bands != CENTER.length || vsize < 4 + 2 * bands) return AudioEffect.ERROR_BAD_VALUE;
                    short[] levels = new short[bands];
                    for (int i = 0; i < bands; i++) levels[i] = v.getShort();
                    if (preset >= 0 && preset < PRESET_NAMES.length) {
                        levels = PRESET_LEVELS[preset].clone();
                    } else {
                        preset = -1;
                    }
                    s.preset = preset;
                    s.levels = levels;
                    return AudioEffect.SUCCESS;
                }
                default:
                    return AudioEffect.ERROR_BAD_VALUE;
            }
        }
    }

    private static boolean band(int b) {
        return b >= 0 && b < CENTER.length;
    }
}
