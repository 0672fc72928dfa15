/*
 * Builds an event's raw command calls from RawCommandCall elements, each holding a token flag and
 * the element's text as the command.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

public class RawCommandCallFactory {
	public static List<RawCommandCall> createRawCommandCalls(NodeList rawCommandCallsNodeList) {
		List<RawCommandCall> rawCommandCalls = null;
		if (rawCommandCallsNodeList != null) {
			for (int i=0; i < rawCommandCallsNodeList.getLength(); i++) {
				if (rawCommandCallsNodeList.item(i) != null) {
					rawCommandCallsNodeList.item(i).normalize(); 
					// An element without any attribute is skipped even if it has text. Returns
					// null when nothing matches.
					if (rawCommandCallsNodeList.item(i).getNodeName().equals("RawCommandCall") && rawCommandCallsNodeList.item(i).hasAttributes()) {
						RawCommandCall rawCommandCall = new RawCommandCall();
						if (rawCommandCallsNodeList.item(i).getAttributes().getNamedItem("TokenRequired") != null) {
							// Boolean.parseBoolean yields true only for "true" in any letter case,
							// and false for every other value.
							rawCommandCall.setTokenRequired(Boolean.parseBoolean(rawCommandCallsNodeList.item(i).getAttributes().getNamedItem("TokenRequired").getNodeValue()));
						}
						// getTextContent joins the text of all descendants, so nested markup is
						// flattened into one command string.
						rawCommandCall.setRawCommand(rawCommandCallsNodeList.item(i).getTextContent());
						if (rawCommandCalls == null) {
							rawCommandCalls = new ArrayList<RawCommandCall>();
						}
						rawCommandCalls.add(rawCommandCall);
					}
				}
			}
		}
		
		return rawCommandCalls;
	}
}
