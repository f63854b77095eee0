/*
 * Parses a rule file with dom4j into UserDefinedRule objects, one for each rule child of the root
 * element. readBound converts each bound and records any failure on the rule itself, so a faulty
 * rule stays in the list, flagged, rather than being dropped.
 */
package com.hp.hpl.ccs.util;

import com.hp.hpl.ccs.rule.model.UserDefinedRule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads user-defined rules from a local XML file:
 * <pre>
 * &lt;rules&gt;
 *   &lt;rule name="Lead story" enabled="true" notShown="false" arg1="300" arg2="800"/&gt;
 * &lt;/rules&gt;
 * </pre>
 * arg1 and arg2 bound the word count of an article. enabled defaults to true, notShown to false.
 */
public class UdrUtil {
	private static final Log log = LogFactory.getLog(UdrUtil.class);

	/**
	 * @return the rules in file order; a rule whose bounds are not numbers has definitionError
	 *         set and a message in its errorList. An unreadable file gives an empty list.
	 */
	public static List<UserDefinedRule> readFromLocalFile(String path) {
		List<UserDefinedRule> udrs = new ArrayList<UserDefinedRule>();
		try {
			SAXReader reader = new SAXReader();
			Document document = reader.read(new File(path));
			List<Element> ruleElements = document.getRootElement().elements("rule");
			for (Element ruleElement : ruleElements) {
				UserDefinedRule udr = new UserDefinedRule();
				udr.setName(ruleElement.attributeValue("name"));
				// Any value other than false (in any case) enables the rule, so a missing
				// attribute and enabled="no" both leave it on.
				udr.setEnabled(!"false".equalsIgnoreCase(ruleElement.attributeValue("enabled")));
				udr.setNotShown("true".equalsIgnoreCase(ruleElement.attributeValue("notShown")));
				Long arg1 = readBound(udr, ruleElement, "arg1");
				Long arg2 = readBound(udr, ruleElement, "arg2");
				// Both bounds are set together or not at all; with arg2="abc" a valid arg1 is also
				// left at 0.
				if (arg1 != null && arg2 != null) {
					udr.setArg1(arg1);
					udr.setArg2(arg2);
				}
				udrs.add(udr);
			}
		} catch (Exception e) {
			// Any exception ends the loop and returns the rules read so far, which is none when
			// the file itself cannot be parsed.
			log.error(":::[readFromLocalFile]fail to read user defined rules from " + path, e);
		}
		return udrs;
	}

	private static Long readBound(UserDefinedRule udr, Element ruleElement, String name) {
		String value = ruleElement.attributeValue(name);
		try {
			// Long.valueOf on null throws NumberFormatException, so a missing bound is reported
			// like a bad one, as 'null'; " 300 " reads as 300.
			return Long.valueOf(value == null ? null : value.trim());
		} catch (NumberFormatException e) {
			udr.setDefinitionError(true);
			udr.getErrorList().add("Rule [" + udr.getName() + "]: " + name + " '" + value + "' is not a number");
			return null;
		}
	}
}
