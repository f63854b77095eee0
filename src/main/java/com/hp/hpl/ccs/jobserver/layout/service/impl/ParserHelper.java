package com.hp.hpl.ccs.jobserver.layout.service.impl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * @Description Helper class to parse the document, it can be used to repair bad XHTML feeding as well. <p>
 */
public class ParserHelper {
	private static final Log log = LogFactory.getLog(ParserHelper.class);

	/**
	 * Manual run that repairs one file and writes the result to another.
	 */
	public static void main(String[] args) {
		try {
			InputStream is = ParserHelper.tryRepair(new FileInputStream("C:\\Users\\sampleuser\\Desktop\\abc.xml"));
			File out = new File("C:\\Users\\sampleuser\\Desktop\\abc2.xml");
			out.delete();
			out.createNewFile();
			FileOutputStream os = new FileOutputStream(out);
			int c;
			while ((c = is.read()) != -1) {
				os.write(c);
			}
			os.flush();
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null stream is rejected. External entities, external DTDs and XInclude are switched off
	 * before parsing.
	 */
	public static Document parse(InputStream is) throws IOException, ParserConfigurationException, SAXException {
		if (is == null)
			throw new IllegalArgumentException("InputStream cannot be null");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or external DTDs from feed content
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = null;
		byte[] data = IOUtils.toByteArray(is);

		try {
			doc = builder.parse(new ByteArrayInputStream(data));
		} catch (SAXException e) {
			// parsing fail, try repairing
			try {
				log.info("parse failed!" + e.getMessage());
				log.info("feedDate->" + IOUtils.toString(new ByteArrayInputStream(data)));
				// Parse failure triggers one repair attempt. Only the first SAXException is ever
				// thrown to the caller.
				doc = builder.parse(ParserHelper.tryRepair(new ByteArrayInputStream(data)));
				log.info("repair success!");
			} catch (SAXException e1) {
				// still failed
				log.error("repair failed!" + e1.getMessage());
				throw e; // throw the original exception
			}
		}

		return doc;
	}

	/**
	 * repair xhtml document by appending closing tags for the elements left open
	 * 
	 * @param in
	 * @return
	 */
	public static StringBuffer tryRepair(StringBuffer in) {

		System.out.println(in);
		// Appends closing tags for elements left open. For example, "<a><b>x" becomes
		// "<a><b>x</b></a>".
		StringBuffer sb3 = new StringBuffer();
		// Self-closing tags, which never need a closer.
		String regEx1 = "<[^<>]+/>";
		// A start tag, text and end tag with no nested tags. This is removed repeatedly, so
		// nested closed pairs go from the innermost outwards.
		String regEx2 = "<[^<>(/>)]+>[^<>]*</[^<>(/>)]+>";
		// Tag name after "<". "?" is excluded so the XML declaration is not counted as an open
		// element.
		String regEx3 = "<[^?\\s>]+";
		Pattern p1 = Pattern.compile(regEx1);
		Matcher m1 = p1.matcher(in);
		while (m1.find()) {
			System.out.println(m1.group());
		}
		System.out.println(in.toString().replaceAll(regEx1, ""));
		String s2 = in.toString().replaceAll(regEx1, "").replaceAll(regEx2, "");
		String prev = null;
		while (!s2.equals(prev)) {
			prev = s2;
			s2 = s2.replaceAll(regEx2, "");
		}
		System.out.println(s2);
		Pattern p2 = Pattern.compile(regEx3);

		Matcher m2 = p2.matcher(s2);
		while (m2.find()) {
			String item = m2.group();
			System.out.println(item);
			String tagName = item.replaceFirst("<", "");

			// Inserting at the front reverses the order, so closers nest correctly.
			sb3.insert(0, "</" + tagName + ">");
		}
		// The original text goes before all the generated closers.
		sb3.insert(0, in);
		System.out.println(sb3);

		return sb3;
	}

	/**
	 * repair xhtml document by appending closing tags for the elements left open
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static InputStream tryRepair(InputStream in) throws IOException {
		// Reads with the platform default charset and closes the input stream.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuffer sb = new StringBuffer();
		String tempString = null;

		// Line terminators are dropped, so text on adjacent lines is joined directly.
		while ((tempString = reader.readLine()) != null) {
			sb.append(tempString);
		}
		reader.close();

		return new StringBufferInputStream(ParserHelper.tryRepair(sb).toString());

	}

}
