package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.stream.Stream;

import org.junit.Test;

/** Component versions and TRHelpers' names and codes. */
public class ComponentVersionTest {

    @Test
    public void versionBytesGiveMajorMinorBuildAndComponentNames() {
        TRComponentVersion version = new TRComponentVersion(1, new byte[] {1, (byte) 0xC8, 'b', '4', '2'});
        assertEquals(1, version.getMajor());
        assertEquals(200, version.getMinor());
        assertEquals("1.200", version.getFormattedVersion());
        assertEquals("b42", version.getVersion());
        assertEquals("Main Controller", version.getFriendlyName());
        assertEquals("CP", version.getShortName());
        String[][] names = {{"Hardware", "HW"}, {"Main Controller", "CP"}, {"SOC Bluetooth", "ST"}, {"SOC Application", "AP"}};
        for (int id = 0; id < names.length; id++) {
            TRComponentVersion v = new TRComponentVersion(id, new byte[] {0, 0, 0});
            assertEquals(names[id][0], v.getFriendlyName());
            assertEquals(names[id][1], v.getShortName());
        }
    }

    @Test
    public void shortOrMissingBytesAndUnknownComponentsGiveEmptyValues() {
        TRComponentVersion tooShort = new TRComponentVersion(9, new byte[] {1, 3});
        assertEquals("0.0", tooShort.getFormattedVersion());
        assertEquals("", tooShort.getVersion());
        assertEquals("", tooShort.getFriendlyName());
        assertEquals("", tooShort.getShortName());
        assertEquals("0.0", new TRComponentVersion(0, null).getFormattedVersion());
    }

    @Test
    public void commandStateAndResultNamesAndCodes() {
        assertEquals("StartConnection", TRHelpers.commandName(1));
        assertEquals("GetDerivedPrivateEventKey", TRHelpers.commandName(20));
        assertEquals(48, TRHelpers.commandCode(1));
        assertEquals(134, TRHelpers.commandCode(20));
        assertEquals("Tethered", TRHelpers.connectionStateName(12));
        assertEquals("null", TRHelpers.connectionStateName(0));
        assertEquals("FAILURE_PARTIAL", TRHelpers.resultName(5));
        assertEquals("null", TRHelpers.resultName(6));
        assertEquals(12, TRHelpers.connectionStates().length);
        for (int value = 1; value <= 4; value++) {
            assertEquals(value, TRHelpers.fromCode(TRHelpers.toCode(value)));
        }
        assertEquals(0, TRHelpers.fromCode(5));
        assertEquals(0, TRHelpers.fromCode(null));
        assertArrayEquals(new Object[] {"a", "b"}, TRHelpers.toArrayOfSize(2, Stream.of("a", "b")));
    }

    @Test(expected = NullPointerException.class)
    public void unknownCommandThrows() {
        TRHelpers.commandCode(21);
    }
}
