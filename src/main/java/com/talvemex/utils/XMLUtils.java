/*
 * Converts between JAXB-mapped objects and XML strings, through static methods only. Marshalling
 * writes a formatted fragment after a listener turns null String fields into empty strings.
 * Unmarshalling first wraps whitespace-free text holding angle brackets in CDATA. It then either
 * reads the whole string, or parses it with dom4j, picks nodes by an XPath expression and
 * serializes each node back to XML for JAXB. Checked JAXB and parser exceptions reach callers
 * unwrapped through Lombok's SneakyThrows, without a throws clause.
 */
package com.talvemex.utils;

import com.talvemex.domain.TestRecord;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import lombok.SneakyThrows;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class XMLUtils {


    /**
     * <p>
     * 测试main()方法
     * </p>
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // Demo entry point: test2.xml must be on the classpath, and each record element at any
        // depth becomes one printed TestRecord.
        ClassPathResource resource = new ClassPathResource("test2.xml");
        // No charset is given, so the platform default decodes the file.
        BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream()));
        String line = null;
        StringBuilder xmlStr = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            // Lines are joined with no separator, so a text value spanning several lines loses its
            // line breaks.
            xmlStr.append(line);
        }
        reader.close();
        String xml = xmlStr.toString();

        String path = "//record";
        List<TestRecord> records = XMLUtils.convertToJavaBeans(xml, path, TestRecord.class);
        System.out.println(records);
    }


    /**
     * Private so the class is never created with new from outside; all members are static.
     */
    private XMLUtils() {
    }

    /**
     * <p>
     * 将符合 {@link javax.xml.bind.annotation.XmlRootElement} 注解的对象转换成 XML 格式的字符串
     * </p>
     *
     * @param obj
     * @return
     */
    public static String convertToXml(Object obj) {
        return convertToXml(obj, "UTF-8");
    }

    /**
     * <p>
     * 将符合 {@link javax.xml.bind.annotation.XmlRootElement} 注解的对象转换成 XML 格式的字符串
     * </p>
     *
     * @param obj
     * @param encoding xml 文档字符编码
     * @return
     */
    @SneakyThrows
    public static String convertToXml(Object obj, String encoding) {
        // A null obj or a blank encoding fails at once with an IllegalArgumentException from
        // Spring's Assert.
        Assert.notNull(obj, "Parameter obj can't be null!");
        Assert.hasText(encoding, "Parameter encoding can't be empty!");

        String result = null;
        JAXBContext context;

        try {
            // A new context is built on each call from the runtime class, so that class needs a
            // JAXB mapping such as an XmlRootElement annotation.
            context = JAXBContext.newInstance(obj.getClass());
            Marshaller marshaller = context.createMarshaller();

            // 是否省略xml头信息，默认不省略（false）
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            // 格式化输出xml字符串
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // 指定字符集编码
            marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding);
            // 为 null 的字符串字段置为空串
            marshaller.setListener(new MarshallerListener());

            StringWriter writer = new StringWriter();
            marshaller.marshal(obj, writer);

            result = writer.toString();
        } catch (JAXBException e) {
            // Rethrown unchanged; SneakyThrows lets this checked exception pass without a throws
            // clause.
            throw e;
        }

        return result;
    }

    public static <T> T convertToJavaBean(String xml, Class<T> cls) {
        // A null path makes the overload unmarshal the whole document.
        return convertToJavaBean(xml, null, cls);
    }


    @SuppressWarnings("unchecked")
    @SneakyThrows
    public static <T> T convertToJavaBean(String xml, String nodePath, Class<T> cls) {
        Assert.hasText(xml, "Parameter xml can't be empty!");
        Assert.notNull(cls, "Parameter cls can't be null!");

        // Bracket-holding values are wrapped before any parsing, since both dom4j and JAXB reject
        // a raw < in element text.
        xml = filterXml(xml);

        T javaBean = null;
        JAXBContext context;
        Unmarshaller unmarshaller;
        try {
            // With a null or empty path the whole document is unmarshalled. Otherwise only the first
            // matching node in document order is used, and a path that matches nothing yields null.
            if (!StringUtils.isEmpty(nodePath)) {
                Node node = selectSingleNode(xml, nodePath);
                if (node == null) {
                    return null;
                }
                // asXML serializes only the matched subtree, which then becomes the input JAXB
                // reads.
                xml = node.asXML();
            }

            // The context knows only cls and the classes it references, so the input's root
            // element must be the one cls maps, or unmarshal throws.
            context = JAXBContext.newInstance(cls);
            unmarshaller = context.createUnmarshaller();
            javaBean = (T) unmarshaller.unmarshal(new StringReader(xml));
        } catch (JAXBException e) {
            throw e;
        }

        return javaBean;
    }

    @SneakyThrows
    public static <T> List<T> convertToJavaBeans(String xml, String nodePath, Class<T> cls) {
        Assert.hasText(xml, "Parameter xml can't be empty!");
        // Unlike the single-bean method, this one requires a path.
        Assert.hasText(nodePath, "Parameter nodePath can't be empty!");
        Assert.notNull(cls, "Parameter cls can't be null!");

        xml = filterXml(xml);

        List<T> list = new ArrayList<T>();
        JAXBContext context;
        Unmarshaller unmarshaller;
        try {
            // One context and one unmarshaller serve every matched node of this call.
            context = JAXBContext.newInstance(cls);
            unmarshaller = context.createUnmarshaller();

            // With the path //record, each record element at any depth yields one bean; no match
            // leaves the list empty.
            List<Node> nodes = selectNodes(xml, nodePath);
            for (Node node : nodes) {
                // xml is reused to hold each node's serialized subtree in turn.
                xml = node.asXML();
                list.add((T) unmarshaller.unmarshal(new StringReader(xml)));
            }
        } catch (JAXBException e) {
            throw e;
        }

        return list;
    }

    @SneakyThrows
    private static Node selectSingleNode(String xml, String path) {
        Node result = null;

        try {
            // A fresh reader on each call; the third feature also keeps an external DTD from being
            // loaded.
            SAXReader saxReader = new SAXReader();
            // 禁止解析外部实体
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = saxReader.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            // dom4j gives null when nothing matches, which convertToJavaBean returns as a null
            // bean.
            result = document.selectSingleNode(path);
        } catch (Throwable e) {
            throw e;
        }

        return result;
    }

    @SneakyThrows
    private static List<Node> selectNodes(String xml, String path) {
        List<Node> result = null;

        try {
            SAXReader saxReader = new SAXReader();
            // 禁止解析外部实体
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = saxReader.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            // The path is an XPath expression, and each match is a dom4j Node.
            result = document.selectNodes(path);
        } catch (Throwable e) {
            throw e;
        }

        return result;
    }

    /**
     * Wraps element text containing < or > in CDATA so the parser accepts it, e.g. <v>1<2</v>
     * becomes <v><![CDATA[1<2]]></v>. Only text without whitespace that does not begin with < is
     * matched, so a value with a space is left as is and a tag that directly follows a > is never
     * taken for text.
     */
    private static String filterXml(String xml) {
        String afterFilter = xml;
        // The lazy *? stops at the first </ after the >, so in <v>a>b</v> group 1 is a>b, which
        // holds > and is wrapped.
        String regex = ">([^\\s<][^\\s]*?)</";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(xml);
        String waitReplace = null;
        String replaceSt = null;
        // A set, so each distinct value is wrapped once; String.replace already changes every
        // occurrence.
        Set<String> replaceSet = new HashSet<>();
        while (matcher.find()) {
            waitReplace = matcher.group(1);
            //含<或>的内容替换为CDATA块
            if (waitReplace.contains(">") || waitReplace.contains("<")) {
                replaceSet.add(waitReplace);
            }
        }
        for (String r : replaceSet) {
            replaceSt = "<![CDATA[" + r + "]]>";
            // Replacement runs over the whole document string, not only at the matched positions.
            afterFilter = afterFilter.replace(r, replaceSt);
        }
        return afterFilter;
    }

    /**
     * JAXB calls this before marshalling each object; it changes the source object itself, so null
     * String fields are still empty strings after marshalling returns.
     */
    private static class MarshallerListener extends Marshaller.Listener {
        public static final String BLANK_CHAR = "";

        @Override
        public void beforeMarshal(Object source) {
            super.beforeMarshal(source);

            Class<?> cls = source.getClass();
            // Only fields declared by the object's own class are visited; inherited fields keep
            // their values.
            Field[] fields = cls.getDeclaredFields();
            for (Field field : fields) {
                // Needed because mapped fields, such as those of TestRecord, are private.
                field.setAccessible(true);
                try {
                    if (field.getType() == String.class && field.get(source) == null)
                        field.set(source, BLANK_CHAR);
                } catch (IllegalAccessException e) {
                    // A field that cannot be read or set is reported and skipped, and marshalling
                    // goes on.
                    e.printStackTrace();
                }
            }
        }
    }

}
