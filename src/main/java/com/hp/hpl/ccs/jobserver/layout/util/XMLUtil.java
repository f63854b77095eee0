/*
 * Parses XML text, bytes or streams into DOM documents and serializes DOM nodes back to strings,
 * byte arrays or files. Each parse path ends in a document builder that disables external entities
 * unless an entity resolver is supplied. Each serialize path runs a JAXP identity transformer:
 * transform writes the default output form, while transform2 also requests indentation, an XML
 * declaration and standalone="yes". Later helpers rebuild a node's inner markup or text from its
 * child nodes, and one filters a NodeList by node name.
 */
package com.hp.hpl.ccs.jobserver.layout.util;

import com.hp.hpl.helper.misc.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil {

	private static final Log log = LogFactory.getLog(XMLUtil.class);
	
	/**
	 * Encodes the string with charSet, or with the platform default charset when charSet is empty,
	 * and passes that same charSet on so the parser decodes the bytes it was given.
	 */
	public static Document parseXmlText(EntityResolver resolver, String xml, String charSet) throws Exception {
	    if(log.isDebugEnabled()) {
	      log.debug("XMLUtil.parseXmlText");
	    }
	    // Empty input yields null instead of a parse error, so callers must handle a null
	    // document.
	    if (StringHelper.isEmpty(xml))
	      return null;
	    ByteArrayInputStream bais = null;
	    if (StringHelper.isEmpty(charSet)) {
	      bais = new ByteArrayInputStream(xml.getBytes());
	    } else {
	      bais = new ByteArrayInputStream(xml.getBytes(charSet));  
	    }
	    return parseXmlInputSource(resolver, bais, charSet);
	}
	  
	/**
	 * Same as the resolver overload but goes through the resolver-less builder; charSet must be
	 * non-null here because it is trimmed directly.
	 */
	public static Document parseXmlText(String xml, String charSet) throws Exception {
	    // Whitespace-only text counts as empty here and returns null.
	    if(xml.trim().length() == 0) {	      
	      return null;
	    }
	    ByteArrayInputStream bais = null;
	    if(charSet.trim().length()!=0) {
	      bais = new ByteArrayInputStream(xml.getBytes(charSet));
	    } else {
	      bais = new ByteArrayInputStream(xml.getBytes());	
	    }
	    return parseXmlInputSource(bais, charSet);
	}

	/**
	 * The bytes are parsed as given, and charSet only sets the InputSource encoding when it is
	 * non-empty.
	 */
	public static Document parseXmlText(byte[] xml, String charSet) throws Exception {
	    ByteArrayInputStream bais = null;
	    bais = new ByteArrayInputStream(xml);
	    return parseXmlInputSource(bais, charSet);
	}
	
	/**
	 * parse XML source
	 * 
	 * @param inputSource
	 * @param charSet
	 * @return
	 * @throws Exception
	 */
	public static Document parseXmlInputSource(EntityResolver resolver, InputStream inputSource, String charSet) throws Exception
	{
	    if(log.isDebugEnabled()) {
	      log.debug("XMLUtil.parseXmlInputSource");
	    }
	    Document document = null;
	    // Without a charset the parser detects the encoding itself, from the XML declaration or a
	    // byte-order mark.
	    if ( StringHelper.isEmpty(charSet) )
	    {
	    	document = getDocumentBuilder(resolver).parse(inputSource);
	    }
	    else
	    {   	
	    	// Wrapping the stream in an InputSource is what allows the declared encoding to
	    	// override that detection.
	    	InputSource is = new InputSource(inputSource);
	    	is.setEncoding(charSet);
	    	document = getDocumentBuilder(resolver).parse(is);
	    }
        return document;
	}
	
	/**
	 * A new factory and builder are created on each call, so returned builders are never shared
	 * between callers.
	 */
	public static DocumentBuilder getDocumentBuilder(EntityResolver resolver) throws ParserConfigurationException{
	    if(log.isDebugEnabled()) {
	      log.debug("XMLUtil.getDocumentBuilder");
	    }
		DocumentBuilder builder = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With no resolver, external general and parameter entities are switched off, so a
		// document such as <!DOCTYPE a [<!ENTITY x SYSTEM "file:...">]> does not pull in outside
		// content.
		if (resolver == null) {
			// no external entities when no resolver is given
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		builder = factory.newDocumentBuilder();
		// When a resolver is given, the features stay at factory defaults and this resolver
		// decides what each external entity resolves to.
		if (resolver != null)
		  builder.setEntityResolver(resolver);
		return builder;
	}

	
	/**
	 * transform data in memory to XML based on document node
	 * 
	 * @param doc
	 * @param charSet
	 * @return
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws UnsupportedEncodingException
	 */
	  public static String tranform(Node doc, String charSet)
	          throws TransformerException, UnsupportedEncodingException   
	  {
	  	// Stays null only if transform returns false; transform otherwise either returns true or
	  	// throws.
	  	String result = null; 	
	    ByteArrayOutputStream bo = new ByteArrayOutputStream();	  	
	    if ( transform(doc, bo, charSet) )
	    {
	    	byte[] byts = bo.toByteArray();
	    	// Decoding must use the same charset that transform wrote with; for example, "UTF-8"
	    	// both sets the output encoding and decodes the bytes here.
	    	if ( StringHelper.isEmpty( charSet ) )
	    	{
	    		result  = new String(byts);
	    	}
	    	else
	    	{
	    		result = new String(byts, charSet);
	    	}	
	    }
	    return result;
	  }
	  
	  /**
	   * Identity-transforms the node into the stream and returns true once transform returns; both
	   * catch blocks rethrow, so any failure reaches the caller as an exception.
	   */
	  public static boolean transform(Node doc, OutputStream os, String charSet) 
	  		throws TransformerException
	  {
	  	boolean result = false;
	    TransformerFactory tf = TransformerFactory.newInstance ();
	    try
	    {
	        Transformer t = tf.newTransformer();	        
	        DOMSource source = new DOMSource(doc);
	        // Only the encoding property is changed, and the other output properties keep the
	        // transformer's defaults.
	        if ( ! StringHelper.isEmpty(charSet) )
	        {
	        	Properties properties =  t.getOutputProperties();
	        	properties.setProperty("encoding", charSet);
	        	t.setOutputProperties(properties);
	        }
	        t.transform(source, new StreamResult(os));
	        result = true;
            
		} catch ( TransformerConfigurationException e )
		{
			throw e;
		} catch ( TransformerException e )
		{
			throw e;
		}
		
		return result;
	  }	
	  
	  /**
	   * Same as transform, plus fixed output settings for standalone, method, XML declaration and
	   * indentation.
	   */
	  public static boolean transform2(Node doc, OutputStream os, String charSet) 
  		throws TransformerException
		  {
			boolean result = false;
			try
			{
				TransformerFactory transfac = TransformerFactory.newInstance();
				Transformer trans = transfac.newTransformer();
				DOMSource source = new DOMSource(doc);
		        if ( ! StringHelper.isEmpty(charSet) )
		        {
		        	Properties properties =  trans.getOutputProperties();
		        	properties.setProperty("encoding", charSet);
		        	trans.setOutputProperties(properties);
		        }
				// These keys are set after the encoding, so they are applied on top of the
				// properties copied back just above.
				trans.setOutputProperty(OutputKeys.STANDALONE, "yes");
				trans.setOutputProperty(OutputKeys.METHOD, "xml");
				trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				trans.setOutputProperty(OutputKeys.INDENT, "yes");			
				trans.transform(source, new StreamResult(os));
				result = true;	           
			} catch ( TransformerConfigurationException e )
			{
				throw e;
			} catch ( TransformerException e )
			{
				throw e;
			}		
			return result;
		  }	  
	  
		/**
		 * parse XML source
		 * 
		 * @param inputSource
		 * @param charSet
		 * @return
		 * @throws SAXException
		 * @throws IOException
		 * @throws ParserConfigurationException
		 */
		public static Document parseXmlInputSource(InputStream inputSource, String charSet) throws SAXException,
				IOException, ParserConfigurationException
		{
		    // Resolver-less counterpart of the parse method above, which always uses the builder
		    // with external entities disabled.
		    Document document = null;
		    if ( ! StringHelper.isEmpty(charSet) )
		    {   	
		    	InputSource is = new InputSource(inputSource);
		    	is.setEncoding(charSet);
		    	document = getDocumentBuilder().parse(is);
		    }
		    else
		    {   	
		    	document = getDocumentBuilder().parse(inputSource);
		    }						
	        return document;
		}
		
		/**
		 * Always disables external general and parameter entities, with no way to plug in a
		 * resolver.
		 */
		public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException{
			DocumentBuilder builder = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities when no resolver is given
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			return builder;
		}
		
		
		/**
		 * Writes doc to the named file in transform's default output form; the stream is closed in
		 * finally whether or not the transform throws.
		 */
		public static void save2File(Document doc, String charset, String file) throws TransformerException, IOException{

			OutputStream bo =null;
			try {
				bo = new FileOutputStream(file);
				XMLUtil.transform(doc, bo,  charset);
			} finally{
				// bo is null only when the FileOutputStream constructor threw, and then there is
				// nothing to close.
				if (bo != null ) {
					try {
						bo.close();
					} catch (IOException e) {
						log.info(":::save2File2:::: bo.close() ->" + e.getMessage());
						try {
							bo.close();
						} catch (IOException e1) {
							log.error(":::save2File:::: Retry bo.close() ->" + e.getMessage());
							log.error(":::save2File:::: Give up bo.close()");
						}
					}
				}
			}				
			
		}
		
		/**
		 * File-writing variant that uses transform2, so the file gets the indented output with an
		 * XML declaration.
		 */
		public static void save2File2(Document doc, String charset, String file) throws TransformerException, IOException{

			OutputStream bo =null;
			try {
				bo = new FileOutputStream(file);
				XMLUtil.transform2(doc, bo,  charset);
			} finally{
				if (bo != null ) {
					try {
						bo.close();
					} catch (IOException e) {
						log.error(":::save2File2:::: bo.close() ->" + e.getMessage());
						try {
							bo.close();
						} catch (IOException e1) {
							log.error(":::save2File2:::: Retry bo.close() ->" + e.getMessage());
							log.error(":::save2File2:::: Give up bo.close()");
						}
					}
				}
			}				
			
		}
		
		
		/**
		 * Returns the serialized bytes in charSet, or null if transform returned false.
		 */
		public static byte[] save2Byte(Document doc, String charSet)
        	throws TransformerException, UnsupportedEncodingException{
			byte[] result = null;
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			
			if (XMLUtil.transform(doc, bo, charSet)){	    		    
				result = bo.toByteArray();
	    	}
	        return result;			
		}
		
		/**
		 * Byte-array variant built on transform2's indented output.
		 */
		public static byte[] save2Byte2(Document doc, String charSet)
    	throws TransformerException, UnsupportedEncodingException{
			byte[] result = null;
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			
			if (XMLUtil.transform2(doc, bo, charSet)){	    		    
				result = bo.toByteArray();
	    	}
	        return result;			
		}
		
	  /**
	   * Convert a node object to xml string format
	   * @param document
	   * @param charset
	   * @return xml string format
	   * @throws TransformerException
	   */
	  public static String doc2String(Node document, String charset) throws TransformerException {
		  
		// Unlike tranform, this writes to a StringWriter, so the charset affects only the encoding
		// named in the declaration and not any byte conversion.
		String s = "";
		
		TransformerFactory tFactory = TransformerFactory.newInstance(); 
		Transformer transformer = tFactory.newTransformer();
		if ( ! StringHelper.isEmpty(charset) )
	        transformer.setOutputProperty(OutputKeys.ENCODING, charset);
		
		Source source = new DOMSource(document);

		StringWriter out = new StringWriter();
		Result output = new StreamResult(out); 
		
		// The default identity transformer normally emits an XML declaration, which node2String
		// relies on stripping.
		transformer.transform(source, output);
	
		out.flush();
		s = out.toString();
	    
		return s;
	  }
	  
	/**
	 * Convert a node object to xml string format
	 * @param document
	 * @param charset
	 * @return
	 * @throws TransformerException
	 */
	  public static String node2String(Node document, String charset) throws TransformerException {		  
			String s = doc2String(document, charset);
			// Drops everything up to and including the first "?>" once a "<?" is found; for
			// example "<?xml version=\"1.0\"?><a/>" becomes "<a/>".
			int ind = s.indexOf("<?");
			if (ind!=-1){
				int ind2 = s.indexOf("?>");
				s = s.substring(ind2+2);
			}
			return s;
	  }	  
   
	  
	/**
	 * get the internal XML content string from a node on the pattern e.g. <node>internalXML</node>
	 * @param document
	 * @param charset
	 * @return
	 * @throws TransformerException
	 */
	  public static String node2InternalString(Node document, String charset) throws TransformerException {		  
		  		  		  
		  
		  // Only direct children are examined: element children are serialized as markup, text
		  // children add their trimmed value, and any other node type is skipped.
		  NodeList lis = document.getChildNodes();
		  int len = lis.getLength();
		  StringBuffer buf = new StringBuffer();
		  for (int i=0; i<len; i++){
			  Node no = lis.item(i);
			  if (no != null){
				  if ( no.getNodeType() == Node.ELEMENT_NODE) {
					  // Each child element is serialized whole, including its own tags, and then
					  // trimmed; for <p> hi <b>x</b></p> the result is "hi<b>x</b>".
					  String content = node2String(no, charset);
					  if (!StringHelper.isEmpty(content)){
						  buf.append(content.trim());
					  }
					  
				  } else if (no.getNodeType() == Node.TEXT_NODE) {
					  String content = no.getNodeValue(); 
					  if (!StringHelper.isEmpty(content)){
					  	buf.append(content.trim());
					  }
				  }
			  }
		  }
		  
		  return buf.toString();
	  }

	/**
	 * get the internal XML content from a node.
	 * @param document
	 * @param charset
	 * @return
	 * @throws TransformerException
	 */	  
	  public static String node2Content(Node document, String charset) throws TransformerException {		  
		  		  		  
		  
		  // Recursive text extraction that keeps no markup and no trimming; for <p> hi
		  // <b>x</b></p> the result is " hi x".
		  NodeList lis = document.getChildNodes();
		  int len = lis.getLength();
		  StringBuffer buf = new StringBuffer();
		  for (int i=0; i<len; i++){
			  Node no = lis.item(i);
			  if (no != null){
				  if ( no.getNodeType() == Node.ELEMENT_NODE) {
					  // Recursion descends through nested elements, so text is gathered in
					  // document order from every depth.
					  String content = node2Content(no, charset);
					  if (!StringHelper.isEmpty(content)){
						  buf.append(content);
					  }
					  
				  } else if (no.getNodeType() == Node.TEXT_NODE) {
					  String content = no.getNodeValue(); 
					  if (!StringHelper.isEmpty(content)){
					  	buf.append(content);
					  }
				  }
			  }
		  }
		  
		  return buf.toString();
	  }	  

	  /**
	   * Get a NodeList list object by the specific name of a NodeList object.
	   * 
	   * @param list
	   * @param name
	   * @return
	   */
	  public static List<Node> getNodesbyNameFromNodeList(NodeList list, String name){
		  // Matches on exact, case-sensitive node names and keeps the NodeList order; an empty
		  // result list is returned when nothing matches.
		  List<Node> resultList = new ArrayList<Node>();
		  
		  for(int i=0; i<list.getLength(); i++){
			  Node temp = list.item(i);
			  if(temp.getNodeName().equals(name)){
				  resultList.add(temp);
			  }
		  }		  
		  return resultList;
	  }

}
