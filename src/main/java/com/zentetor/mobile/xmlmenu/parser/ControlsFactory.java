/*
 * Builds a Controls object from the root element of a parsed XML document. createControls reads
 * four numeric version attributes from the root, then collects Command, Platform and Icons
 * elements anywhere beneath it and hands each to its own factory, keeping non-null results in
 * document order. The same ControlsReferencesStorage and platform filter are passed to every
 * factory, so objects registered during this pass can later be resolved by id through that
 * storage.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.zentetor.mobile.xmlmenu.parser.Definitions.XMLAttributes;
import com.zentetor.mobile.xmlmenu.parser.Definitions.XMLElements;

public class ControlsFactory {

    public static Controls createControls(
            Element rootControlsElement,
            ControlsReferencesStorage controlsReferencesStorage,
            PlatformType platformTypeFilter) {

        Controls controls = new Controls();

        // Short.valueOf throws NumberFormatException if an attribute is not a decimal number
        // within -32768..32767, so a malformed root aborts the whole build before any child is
        // parsed.
        controls.setMajorVersion(Short.valueOf(rootControlsElement
                .getAttribute(XMLAttributes.MajorVersion)));
        controls.setMinorVersion(Short.valueOf(rootControlsElement
                .getAttribute(XMLAttributes.MinorVersion)));
        controls.setMajorRevision(Short.valueOf(rootControlsElement
                .getAttribute(XMLAttributes.MajorRevision)));
        controls.setMinorRevision(Short.valueOf(rootControlsElement
                .getAttribute(XMLAttributes.MinorRevision)));

        // getElementsByTagName searches every descendant, not just direct children, so nested
        // Command elements are collected too.
        controls.setCommands(createCommands(
                rootControlsElement
                        .getElementsByTagName(XMLElements.Command),
                controlsReferencesStorage));

        controls.setPlatforms(createPlatforms(
                rootControlsElement
                        .getElementsByTagName(XMLElements.Platform),
                controlsReferencesStorage,
                platformTypeFilter));

        // Icons are parsed last, and the platform filter decides which platform's icon group is
        // kept.
        controls.setIcons(createIcons(
                rootControlsElement
                        .getElementsByTagName(XMLElements.Icons),
                controlsReferencesStorage,
                platformTypeFilter));


        return controls;
    }

    private static List<Command> createCommands(
            NodeList commandsNodeList,
            ControlsReferencesStorage controlsReferencesStorage) {
        List<Command> returnValue = null;

        // Yields an empty list, not null, when no Command element exists; commands the factory
        // returns as null are skipped.
        if (commandsNodeList != null) {
            returnValue = new ArrayList<Command>();

            for (int i = 0; i < commandsNodeList.getLength(); i++) {
                // normalize merges adjacent text nodes and drops empty ones in the subtree before
                // the factory reads it.
                commandsNodeList.item(i).normalize();
                Command command = CommandFactory.createCommand(commandsNodeList.item(i),
                        controlsReferencesStorage);
                if (command != null) {
                    returnValue.add(command);
                }
            }
        }

        return returnValue;
    }

    private static List<Platform> createPlatforms(
            NodeList platformsNodeList,
            ControlsReferencesStorage controlsReferencesStorage,
            PlatformType platformTypeFilter) {
        List<Platform> returnValue = null;

        if (platformsNodeList != null) {
            returnValue = new ArrayList<Platform>();

            for (int i = 0; i < platformsNodeList.getLength(); i++) {
                platformsNodeList.item(i).normalize();
                // The filter is handed on unchanged; a null platform is left out of the list.
                Platform platform = PlatformFactory.createPlatform(platformsNodeList.item(i),
                        controlsReferencesStorage,
                        platformTypeFilter);
                if (platform != null) {
                    returnValue.add(platform);
                }
            }
        }

        return returnValue;
    }

    private static List<Icon> createIcons(NodeList iconsNodeList,
                                          ControlsReferencesStorage controlsReferencesStorage,
                                          PlatformType platformTypeFilter) {
        List<Icon> icons = null;

        // Only exactly one Icons element is accepted: with zero or, say, two of them the method
        // returns null and no icon is registered.
        if (iconsNodeList != null && iconsNodeList.getLength() == 1) {
            iconsNodeList.item(0).normalize();

            icons = IconsFactory.createIcons(iconsNodeList.item(0),
                    controlsReferencesStorage,
                    platformTypeFilter);
        }

        return icons;
    }

}
