/*
 * Static helpers that give an AddressComponentSpliterator its default split behavior; each passes
 * the spliterator to its own trySplit_2, so both split entry points produce the same result.
 */
package inet.ipaddr.format.util;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import inet.ipaddr.format.AddressComponentRange;

import java.util.Spliterator;

@SynthesizedClassV2(kind = 7, versionHash = "5e5398f0546d1d7afd62641edb14d82894f11ddc41bce363a0c8d0dac82c9c5a")
public final class AddressComponentSpliterator$_CC<T extends AddressComponentRange> {
    public static Spliterator $default$trySplit_2(AddressComponentSpliterator addressComponentSpliterator) {
        return addressComponentSpliterator.trySplit_2();
    }

    /**
     * Returns the same split as the method above, but typed as an
     * AddressComponentRangeSpliterator.
     */
    public static AddressComponentRangeSpliterator $default$trySplit(AddressComponentSpliterator addressComponentSpliterator) {
        return addressComponentSpliterator.trySplit_2();
    }
}
