/*
 * Checks ModPortXml. lenient repairs broken mod XML and lists its fixes, and parse builds an El
 * tree with attributes, text and tail. find, findall and iter search that tree, and tostring
 * writes it as UTF-8 with a declaration and escapes. decode chooses the charset from a byte order
 * mark or the declaration, and parse errors end in " at " and a position.
 */
package ru.mivivan.port;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

// Разбор, починка и запись XML модов.
public class ModPortXmlTest {

    /**
     * Cuts the message at its last " at ", so every Bad from parse must carry one or substring
     * fails.
     */
    private static String bad(String xml) {
        String m = assertThrows(ModPortXml.Bad.class, () -> ModPortXml.parse(xml)).getMessage();
        return m.substring(0, m.lastIndexOf(" at "));
    }

    @Test
    public void brokenModXmlIsRepairedChangedAndWrittenBack() throws Exception {
        byte[] broken = "<items><item name=\"Salt & pepper\" hint=\"a<b\" id=\"1\" id=\"2\" /></items>".getBytes(StandardCharsets.UTF_8);
        ModPortXml.Fixed fixed = ModPortXml.lenient(broken);
        // Each of the three faults in the input is reported once, in this order.
        assertEquals(List.of("1 bare &", "1 < inside a value", "1 repeated attribute"), fixed.fixes);
        ModPortXml.El root = ModPortXml.parse(fixed.data);
        ModPortXml.El item = root.find("item");
        assertEquals("Salt & pepper", item.get("name"));
        assertEquals("a<b", item.get("hint"));
        // Of the repeated id, the first value, 1, is kept.
        assertEquals("1", item.get("id"));
        item.set("id", "7");
        root.sub("item", "name", "Quote \"q\"\tand\nline");
        byte[] out = ModPortXml.tostring(root);
        // Tab and newline go out as &#09; and &#10; because a parser turns raw white space in an
        // attribute value into spaces; the reparse below checks that they come back.
        assertEquals("<?xml version='1.0' encoding='utf-8'?>\n<items><item name=\"Salt &amp; pepper\" hint=\"a&lt;b\" id=\"7\" />"
                + "<item name=\"Quote &quot;q&quot;&#09;and&#10;line\" /></items>", new String(out, StandardCharsets.UTF_8));
        ModPortXml.El again = ModPortXml.parse(out);
        assertEquals("Quote \"q\"\tand\nline", again.findall("item").get(1).get("name"));
        assertEquals("7", again.find("item").get("id"));
    }

    @Test
    public void decodeByBomDeclarationOrNot() throws Exception {
        assertEquals("<a>é</a>", ModPortXml.decode(ModPortXml.utf8("\uFEFF<a>é</a>")));
        assertEquals("<a/>", ModPortXml.decode(new byte[]{(byte) 0xff, (byte) 0xfe, '<', 0, 'a', 0, '/', 0, '>', 0}));
        assertEquals("<a/>", ModPortXml.decode(new byte[]{(byte) 0xfe, (byte) 0xff, 0, '<', 0, 'a', 0, '/', 0, '>'}));
        byte[] latin = "<?xml version='1.0' encoding='ISO-8859-1'?><a>\u00e9</a>".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("\u00e9", ModPortXml.parse(latin).text);
        assertEquals("unknown encoding", assertThrows(ModPortXml.Bad.class,
                () -> ModPortXml.decode("<?xml version='1.0' encoding='no-such-set'?><a/>".getBytes())).getMessage());
        assertEquals("not well-formed (invalid token)", assertThrows(ModPortXml.Bad.class,
                () -> ModPortXml.decode(new byte[]{'<', 'a', '>', (byte) 0xc3, '<', '/', 'a', '>'})).getMessage());
    }

    @Test
    public void parseErrorsSayWhatAndWhere() {
        assertEquals("mismatched tag", bad("<a><b></a>"));
        // The position, 10, is the length of the input.
        assertEquals("mismatched tag at 10", assertThrows(ModPortXml.Bad.class, () -> ModPortXml.parse("<a><b></a>")).getMessage());
        assertEquals("unbound prefix", bad("<x:a/>"));
        assertEquals("undefined entity", bad("<a>&nbsp;</a>"));
        assertEquals("duplicate attribute", bad("<a x='1' x='2'/>"));
        assertEquals("junk after document element", bad("<a/><b/>"));
        assertEquals("unclosed token", bad("<a><b>"));
        assertEquals("reference to invalid character number", bad("<a>&#0;</a>"));
        assertEquals("no element found", bad("<!-- x -->"));
        // 10 is just past the ten-character comment, where the stray end tag begins.
        assertEquals("not well-formed (invalid token) at 10", assertThrows(ModPortXml.Bad.class, () -> ModPortXml.parse("<!-- x --></a>")).getMessage());
    }

    @Test
    public void referencesCdataAndLineEnds() throws Exception {
        ModPortXml.El a = ModPortXml.parse("<a v='x&#10;y\r\nz&#x1F600;'>1&lt;2&#65;<![CDATA[<raw> & \r\n]]>\r\nend<b/>tail\r</a>");
        // In the attribute, &#10; stays a newline while the raw \r\n becomes one space, and
        // &#x1F600; becomes a surrogate pair.
        assertEquals("x\ny z\uD83D\uDE00", a.get("v"));
        // Text runs up to the first child. References are resolved and CDATA is kept raw except
        // for its \r\n, which, like the one after it, becomes \n.
        assertEquals("1<2A<raw> & \n\nend", a.text);
        // The lone \r after the child belongs to that child's tail and also becomes \n.
        assertEquals("tail\n", a.find("b").tail);
        assertEquals("unclosed CDATA section", bad("<a><![CDATA[x</a>"));
    }

    @Test
    public void findallFollowsPaths() throws Exception {
        ModPortXml.El root = ModPortXml.parse("<r><g><i n='1'/><i n='2'/><j/></g><g><i n='3'/></g><i n='top'/></r>");
        // A path goes through every matching g in document order, giving n values 1, 2 and 3.
        assertEquals(3, root.findall("g/i").size());
        assertEquals("3", root.findall("g/i").get(2).get("n"));
        assertEquals("top", root.findall("i").get(0).get("n"));
        // A leading slash matches nothing.
        assertEquals(0, root.findall("/g").size());
        assertEquals(0, root.findall("g/k").size());
        assertNull(root.find("k"));
        // iter counts the root and its seven descendants, 8 in all.
        assertEquals(8, root.iter().size());
    }

    @Test
    public void writingEscapes() {
        assertEquals("a&lt;b&amp;c&gt;", ModPortXml.escText("a<b&c>"));
        // Only attribute escaping covers the quote and \r.
        assertEquals("&quot;&amp;&#13;", ModPortXml.escAttr("\"&\r"));
        ModPortXml.El e = new ModPortXml.El("t");
        e.text = "x & y";
        e.tail = "after";
        // The root's tail is written after its end tag.
        assertEquals("<?xml version='1.0' encoding='utf-8'?>\n<t>x &amp; y</t>after", new String(ModPortXml.tostring(e), StandardCharsets.UTF_8));
    }
}
