/*
 * Static helpers of two kinds. Switch tables map small ordinals for commands, connection states,
 * results and locations to display names, wire codes or short codes. Thin wrappers append or
 * concatenate strings, and some pass the text on to a provider, table, map or code generator. The
 * tables share numbering: commandName and commandCode both cover 1..20, so one ordinal yields
 * either form. Tables that reject unknown input use throw null, which raises NullPointerException.
 * The state and result name lookups return the text "null" instead.
 */
package com.brivono.fs.trframework;

import groovyjarjarantlr.ANTLRHashString;
import groovyjarjarantlr.CSharpCodeGenerator;
import groovyjarjarantlr.CppCodeGenerator;
import groovyjarjarantlr.Grammar;
import groovyjarjarantlr.Token;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.stream.Stream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.codehaus.groovy.ast.ClassNode;

public abstract class TRHelpers
{
    /**
     * The generator passed to Stream.toArray must work as the IntFunction that allocates the
     * result array; size goes to its constructor.
     */
    public static Object[] toArrayOfSize(final int size, final Stream stream) {
        return stream.toArray(new functions.ArrayGenerator(size));
    }
    
    /**
     * Maps command ordinals 1..20 to names; any other value throws NullPointerException. For
     * example, 19 is GetVersion here and code 102 in commandCode.
     */
    public static String commandName(final int command) {
        switch (command) {
            case 20: {
                return "GetDerivedPrivateEventKey";
            }
            case 19: {
                return "GetVersion";
            }
            case 18: {
                return "SendFirmwareLine";
            }
            case 17: {
                return "VerifyCode";
            }
            case 16: {
                return "ReadActivitySingle";
            }
            case 15: {
                return "HostCommand";
            }
            case 14: {
                return "ReleaseShackleExecute";
            }
            case 13: {
                return "ReleaseShackle";
            }
            case 12: {
                return "ObtainKeyExecute";
            }
            case 11: {
                return "ObtainKeyAuthorize";
            }
            case 10: {
                return "ObtainKey";
            }
            case 9: {
                return "WriteRtc";
            }
            case 8: {
                return "WriteMemory";
            }
            case 7: {
                return "ReadMemoryError";
            }
            case 6: {
                return "ReadMemory";
            }
            case 5: {
                return "RemoteProgram";
            }
            case 4: {
                return "CloseConnection";
            }
            case 3: {
                return "SendConfiguration";
            }
            case 2: {
                return "SendIdentity";
            }
            case 1: {
                return "StartConnection";
            }
            default: {
                throw null;
            }
        }
    }
    
    /**
     * Covers 1..12, the same count connectionStates requests. Out-of-range values return the
     * string "null" rather than throwing.
     */
    public static String connectionStateName(final int state) {
        switch (state) {
            case 12: {
                return "Tethered";
            }
            case 11: {
                return "WaitForRestart";
            }
            case 10: {
                return "Disconnecting";
            }
            case 9: {
                return "CharNotificationTeardown";
            }
            case 8: {
                return "ClosingConnection";
            }
            case 7: {
                return "Authenticated";
            }
            case 6: {
                return "Authenticating";
            }
            case 5: {
                return "Connected";
            }
            case 4: {
                return "CharNotificationSetup";
            }
            case 3: {
                return "ServiceDiscovery";
            }
            case 2: {
                return "Connecting";
            }
            case 1: {
                return "Disconnected";
            }
            default: {
                return "null";
            }
        }
    }
    
    /**
     * Result ordinals 1..5; other values return "null". toCode and fromCode cover only 1..4, so
     * FAILURE_PARTIAL (5) has no code.
     */
    public static String resultName(final int code) {
        switch (code) {
            case 5: {
                return "FAILURE_PARTIAL";
            }
            case 4: {
                return "FAILURE_ABSENT";
            }
            case 3: {
                return "FAILURE_PRESENT";
            }
            case 2: {
                return "SUCCESS_ABSENT";
            }
            case 1: {
                return "SUCCESS_PRESENT";
            }
            default: {
                return "null";
            }
        }
    }
    
    /**
     * Delegates to EnumValues.values with 12, the same count as the cases in connectionStateName.
     */
    public static int[] connectionStates() {
        return helpers.EnumValues.values(12);
    }
    
    /**
     * Reverse of toCode. It returns the first value from EnumValues.values(4) whose toCode equals code, for
     * example 7 gives 3. A null or unmatched code gives 0. Every value from EnumValues.values(4) must be 1..4,
     * or toCode throws.
     */
    public static int fromCode(final Integer code) {
        if (code != null) {
            for (final int value : helpers.EnumValues.values(4)) {
                if (toCode(value) == code) {
                    return value;
                }
            }
        }
        return 0;
    }
    
    /**
     * Maps 1→4, 2→6, 3→7 and 4→8. Any other value throws NullPointerException.
     */
    public static int toCode(final int result) {
        switch (result) {
            case 4: {
                return 8;
            }
            case 3: {
                return 7;
            }
            case 2: {
                return 6;
            }
            case 1: {
                return 4;
            }
            default: {
                throw null;
            }
        }
    }
    
    /**
     * Location ordinals 1..4 to long names. shortCode gives the matching two-letter form, for
     * example 2 gives Main Controller and CP.
     */
    public static String locationName(final int location) {
        switch (location) {
            case 4: {
                return "SOC Application";
            }
            case 3: {
                return "SOC Bluetooth";
            }
            case 2: {
                return "Main Controller";
            }
            case 1: {
                return "Hardware";
            }
            default: {
                throw null;
            }
        }
    }
    
    public static String shortCode(final int location) {
        switch (location) {
            case 4: {
                return "AP";
            }
            case 3: {
                return "ST";
            }
            case 2: {
                return "CP";
            }
            case 1: {
                return "HW";
            }
            default: {
                throw null;
            }
        }
    }
    
    /**
     * Command ordinal to wire code. Codes rise with the ordinal from 48 to 134, and each fits in
     * one unsigned byte.
     */
    public static int commandCode(final int command) {
        switch (command) {
            case 20: {
                return 134;
            }
            case 19: {
                return 102;
            }
            case 18: {
                return 89;
            }
            case 17: {
                return 88;
            }
            case 16: {
                return 83;
            }
            case 15: {
                return 79;
            }
            case 14: {
                return 78;
            }
            case 13: {
                return 77;
            }
            case 12: {
                return 76;
            }
            case 11: {
                return 75;
            }
            case 10: {
                return 74;
            }
            case 9: {
                return 73;
            }
            case 8: {
                return 68;
            }
            case 7: {
                return 66;
            }
            case 6: {
                return 64;
            }
            case 5: {
                return 54;
            }
            case 4: {
                return 53;
            }
            case 3: {
                return 50;
            }
            case 2: {
                return 49;
            }
            case 1: {
                return 48;
            }
            default: {
                throw null;
            }
        }
    }
    
    /**
     * Shifts value so that minimum lands on offset, scaling the distance. Example: value 15,
     * minimum 10, scale 2 and offset 1 give (15 − 10) × 2 + 1 = 11.
     */
    public static float scaleAndOffset(final float value, final float minimum, final float scale, final float offset) {
        return (value - minimum) * scale + offset;
    }
    
    /**
     * Appends to the caller's buffer and returns the whole buffer content, not just the appended
     * text. The same holds for appendException, appendBoth and appendClassName.
     */
    public static String appendToken(final Token token, final StringBuffer buf) {
        buf.append(token.getText());
        return buf.toString();
    }
    
    public static String appendException(final Exception ex, final StringBuilder buf) {
        buf.append(ex.toString());
        return buf.toString();
    }
    
    /**
     * Appending ex uses its toString, as appendException does.
     */
    public static String concatException(final String text, final Exception ex) {
        return new StringBuilder(text).append(ex).toString();
    }
    
    public static String concatTwo(final String a, final String b) {
        return new StringBuffer().append(a).append(b).toString();
    }
    
    /**
     * Starting the buffer from a means a null a throws NullPointerException, whereas concatTwo
     * appends a null a as the text "null".
     */
    public static String concatThree(final String a, final String b, final String c) {
        return new StringBuffer(a).append(b).append(c).toString();
    }
    
    public static String concatOid(final String text, final ASN1ObjectIdentifier oid) {
        return new StringBuilder(text).append(oid).toString();
    }
    
    public static String appendBoth(final StringBuffer buf, final String a, final String b) {
        buf.append(a);
        buf.append(b);
        return buf.toString();
    }
    
    public static String appendClassName(final ClassNode classNode, final StringBuilder builder, final String suffix) {
        builder.append(classNode.getName());
        builder.append(suffix);
        return builder.toString();
    }
    
    /**
     * Returns the buffer itself so callers can keep appending.
     */
    public static StringBuffer newBufferConcat(final String a, final String b) {
        return new StringBuffer().append(a).append(b);
    }
    
    public static StringBuffer newBufferConcatThree(final String a, final String b, final String c) {
        return new StringBuffer(a).append(b).append(c);
    }
    
    public static StringBuilder newBuilderConcatFive(final String a, final String b, final String c, final String d, final String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }
    
    /**
     * Registers text followed by formatName as the value under key type on the provider, then
     * returns a fresh builder holding nextText.
     */
    public static StringBuilder addAlgorithmAndReturn(final String text, final String formatName, final ConfigurableProvider provider, final String type, final String nextText) {
        provider.addAlgorithm(type, text.concat(formatName));
        return new StringBuilder(nextText);
    }
    
    /**
     * The roles differ from addAlgorithmAndReturn: the builder text ending in oid becomes the key,
     * and type is the value.
     */
    public static StringBuilder addOidAlgorithmAndReturn(final StringBuilder builder, final ASN1ObjectIdentifier oid, final ConfigurableProvider provider, final String type, final String nextText) {
        builder.append(oid);
        provider.addAlgorithm(builder.toString(), type);
        return new StringBuilder(nextText);
    }
    
    /**
     * Replaces any existing entry for key and returns the new empty list, so the caller fills it
     * in place.
     */
    public static ArrayList putNewList(final Map map, final Object key) {
        final ArrayList value = new ArrayList();
        map.put(key, value);
        return value;
    }
    
    /**
     * The type is boxed into a new Integer and stored under key, replacing any earlier value.
     */
    public static void putTokenType(final int type, final Hashtable table, final ANTLRHashString key) {
        table.put(key, new Integer(type));
    }
    
    public static void appendGrammarClassName(final Grammar grammar, final StringBuffer buf, final String suffix) {
        buf.append(grammar.getClassName());
        buf.append(suffix);
    }
    
    /**
     * The buffer keeps the appended text after the line is printed. printCpp behaves the same way.
     */
    public static void printCSharp(final StringBuffer buf, final String a, final String b, final CSharpCodeGenerator generator) {
        buf.append(a);
        buf.append(b);
        generator.println(buf.toString());
    }
    
    public static void printCpp(final StringBuffer buf, final String a, final String b, final CppCodeGenerator generator) {
        buf.append(a);
        buf.append(b);
        generator.println(buf.toString());
    }
    
    public static void appendFour(final StringBuffer buf, final String first, final String second, final String third, final String fourth) {
        buf.append(first);
        buf.append(second);
        buf.append(third);
        buf.append(fourth);
    }
    
    /**
     * The same registration as addOidAlgorithmAndReturn, without creating a new builder.
     */
    public static void addOidAlgorithm(final StringBuilder builder, final ASN1ObjectIdentifier oid, final ConfigurableProvider provider, final String type) {
        builder.append(oid);
        provider.addAlgorithm(builder.toString(), type);
    }
}
