/*
 * Compiles one DRL rule file into a fresh knowledge base: the builder parses the file, any compile
 * error aborts, and the built packages are added to a new base.
 */
package com.hp.hpl.ccs.rule;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;

/**
 * Builds the knowledge base from a DRL file on the class path; Spring creates the
 * tdrStatelessKSession / tdrStatefulKSession beans from it.
 */
public class KnowledgeBaseLoader {

	public static KnowledgeBase fromClasspath(String drlPath) {
		KnowledgeBuilder builder = KnowledgeBuilderFactory.newKnowledgeBuilder();
		builder.add(ResourceFactory.newClassPathResource(drlPath, KnowledgeBaseLoader.class), ResourceType.DRL);
		// Failing here means a broken rule file stops start-up instead of yielding a base with
		// missing rules.
		if (builder.hasErrors()) {
			throw new IllegalStateException("Rule file " + drlPath + " has errors: " + builder.getErrors());
		}
		KnowledgeBase knowledgeBase = KnowledgeBaseFactory.newKnowledgeBase();
		knowledgeBase.addKnowledgePackages(builder.getKnowledgePackages());
		return knowledgeBase;
	}
}
