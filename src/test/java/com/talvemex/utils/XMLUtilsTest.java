/*
 * Checks how XMLUtils moves TestRecord beans to and from XML: writing a bean as a fragment with no
 * declaration, reading a whole document or the nodes a path selects, and keeping text that holds
 * raw angle brackets. The shared RECORDS document feeds the path-based tests. The last test
 * captures standard output around main and inspects the records it prints.
 */
package com.talvemex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvemex.domain.TestRecord;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class XMLUtilsTest {

    /**
     * Holds two record nodes with whitespace between tags, so the path tests can check both order
     * and the handling of spaced layout.
     */
    private static final String RECORDS = "<records>\n"
            + "    <record> <sheetId>1</sheetId> <docName>a</docName> </record>\n"
            + "    <record> <sheetId>2</sheetId> <docName>b</docName> </record>\n"
            + "</records>";

    @Test
    void convertToXmlWritesFragmentWithEmptyElementsForNulls() {
        TestRecord record = new TestRecord();
        record.setSheetId("7");
        record.setDocName("A & B");

        String xml = XMLUtils.convertToXml(record);

        // The result must be a bare fragment, so an XML declaration would fail this check.
        assertFalse(xml.contains("<?xml"), xml);
        assertTrue(xml.startsWith("<record>\n    <sheetId>7</sheetId>\n"), xml);
        assertTrue(xml.contains("<docName>A &amp; B</docName>"), xml);
        // Fields never set still appear, as an open and close tag with nothing between them,
        // rather than being left out.
        assertTrue(xml.contains("<sheetName></sheetName>"), xml);
        assertTrue(xml.contains("<fb1></fb1>"), xml);
        // A null bean is rejected up front instead of producing an empty fragment.
        assertThrows(IllegalArgumentException.class, () -> XMLUtils.convertToXml(null));
    }

    @Test
    void convertToJavaBeanReadsWholeDocumentOrFirstNodeOfPath() {
        TestRecord whole = XMLUtils.convertToJavaBean(
                "<record>\n    <sheetId>9</sheetId>\n    <docName>d</docName>\n</record>", TestRecord.class);
        assertEquals("9", whole.getSheetId());
        assertEquals("d", whole.getDocName());

        // With a path, only the first matching node is read, so the second record's values never
        // reach this bean.
        TestRecord first = XMLUtils.convertToJavaBean(RECORDS, "//record", TestRecord.class);
        assertEquals("1", first.getSheetId());
        assertEquals("a", first.getDocName());
    }

    @Test
    void textHoldingAngleBracketsComesBackWhole() {
        // The unescaped less-than signs inside element text would break a strict XML parser, yet
        // the values must come back exactly as written.
        TestRecord record = XMLUtils.convertToJavaBean(
                "<record>\n    <sheetId>1<2</sheetId>\n    <fb1>List<String></fb1>\n</record>", TestRecord.class);
        assertEquals("1<2", record.getSheetId());
        assertEquals("List<String>", record.getFb1());
    }

    @Test
    void compactXmlReadsLikeSpacedXml() {
        String record = "<record id=\"1\"><sheetId>1<2</sheetId><docName>d</docName><fb1>List<String></fb1></record>";
        // The first record carries an attribute and has no whitespace between tags, so this covers
        // attributes, compact layout and a second sibling together.
        String doc = "<records>" + record + "<record><sheetId>2</sheetId></record></records>";
        List<TestRecord> all = XMLUtils.convertToJavaBeans(doc, "//record", TestRecord.class);

        // Each of the three read paths must give the same values for the first record.
        for (TestRecord read : new TestRecord[] {XMLUtils.convertToJavaBean(record, TestRecord.class),
                XMLUtils.convertToJavaBean(doc, "//record", TestRecord.class), all.get(0)}) {
            assertEquals("1<2", read.getSheetId());
            assertEquals("d", read.getDocName());
            assertEquals("List<String>", read.getFb1());
        }
        assertEquals("2", all.get(1).getSheetId());
    }

    @Test
    void convertToJavaBeansReadsEveryNodeInOrder() {
        List<TestRecord> records = XMLUtils.convertToJavaBeans(RECORDS, "//record", TestRecord.class);
        assertEquals(2, records.size());
        assertEquals("1", records.get(0).getSheetId());
        assertEquals("b", records.get(1).getDocName());

        // A path that matches nothing yields an empty list, not an error.
        assertTrue(XMLUtils.convertToJavaBeans(RECORDS, "//missing", TestRecord.class).isEmpty());
        assertThrows(IllegalArgumentException.class,
                () -> XMLUtils.convertToJavaBeans("", "//record", TestRecord.class));
    }

    @Test
    void mainPrintsEveryRecordOfTest2Xml() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so everything main prints is in the buffer when it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            XMLUtils.main(new String[0]);
        } finally {
            // Restoring in finally keeps a failing main from leaving System.out redirected for
            // later tests.
            System.setOut(out);
        }

        String text = printed.toString();
        // The -1 limit keeps trailing empty pieces, so the piece count minus one always equals the
        // number of matches: "TestRecord(a)TestRecord(b)" splits into three pieces, giving 2.
        assertEquals(2, text.split("TestRecord\\(", -1).length - 1, text);
        assertTrue(text.contains("sheetId=1, sheetName=Sheet1, docName=report.doc, checkDate=2024-01-15"), text);
        assertTrue(text.contains("fb1=1<2"), text);
        assertTrue(text.contains("sheetId=2, sheetName=Sheet2"), text);
        assertTrue(text.contains("fb1=List<String>"), text);
    }
}
