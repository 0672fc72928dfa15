/*
 * Picks one platform's icon group out of an Icons element and registers its icons. createIcons
 * passes the element's direct children to parsePlatformIcons, which asks hasValidPlatformType, via
 * parsePlatformTypes, whether each child's PlatformType children match the filter. Only the Icon
 * children of the chosen group are built by IconFactory and registered, so icons of other
 * platforms never reach the storage.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.zentetor.mobile.xmlmenu.parser.Definitions.XMLElements;

public class IconsFactory {

    public static List<Icon> createIcons(
            Node iconsNode,
            ControlsReferencesStorage controlsReferencesStorage,
            PlatformType platformTypeFilter) {
        List<Icon> icons = null;

        // Returns null only when iconsNode is null; otherwise a list, possibly empty.
        if (iconsNode != null) {
            iconsNode.normalize();

            icons = parsePlatformIcons(
                    iconsNode.getChildNodes(),
                    controlsReferencesStorage,
                    platformTypeFilter);

        }

        return icons;
    }

    private static List<Icon> parsePlatformIcons(
            NodeList platformIconsNodeList,
            ControlsReferencesStorage controlsReferencesStorage,
            PlatformType platformTypeFilter) {
        List<Icon> icons = null;

        if (platformIconsNodeList != null) {
            icons = new ArrayList<Icon>();

            NodeList desiredPlatformIconsElement = null;

            for (int i = 0; i < platformIconsNodeList.getLength(); i++) {
                platformIconsNodeList.item(i).normalize();

                // Text nodes between groups have no children and are skipped here; any child with
                // content is tested, whatever its name.
                if (platformIconsNodeList.item(i).getChildNodes() != null &&
                        platformIconsNodeList.item(i).getChildNodes().getLength() > 0) {

                    if(hasValidPlatformType(
                            platformIconsNodeList.item(i).getChildNodes(),
                            platformTypeFilter)) {
                        // There is no break: a later matching group overwrites an earlier one, so
                        // with groups A and B both matching, B's icons are used.
                        desiredPlatformIconsElement = platformIconsNodeList.item(i).getChildNodes();
                    }
                }
            }

            // When no group matches, the list stays empty rather than null.
            if (desiredPlatformIconsElement != null) {
                for (int i = 0; i < desiredPlatformIconsElement.getLength(); i++) {
                    desiredPlatformIconsElement.item(i).normalize();

                    // Only direct Icon children count; the group's PlatformType children and text
                    // nodes are passed over.
                    if (desiredPlatformIconsElement.item(i).getNodeName().equals(XMLElements.Icon)) {
                        Icon icon = IconFactory.createIcon(desiredPlatformIconsElement.item(i),
                                controlsReferencesStorage);

                        if (icon != null) {
                            icons.add(icon);
                        }
                    }
                }
            }
        }

        return icons;
    }

    private static boolean hasValidPlatformType(
            NodeList platformIconsElementsNodeList,
            PlatformType platformTypeFilter) {

        // The loop amounts to an any-match, because once true the else branch keeps it true. For
        // types [A, B] with only B in the filter, A leaves false and B sets true; an empty type
        // list returns false.
        boolean platformTypeFound;

        List<PlatformType> platformTypes = parsePlatformTypes(platformIconsElementsNodeList);
        platformTypeFound = false;
        for (PlatformType platformTypeEntry : platformTypes) {
            // platformTypeFilter is dereferenced here, so it must not be null once a group has any
            // PlatformType child.
            if (!platformTypeFound && !platformTypeFilter.containsPlatformType(platformTypeEntry)) {
                platformTypeFound = false;
            } else {
                platformTypeFound = true;
            }
        }


        return platformTypeFound;
    }

    //Collects the PlatformType elements of the given node list.
    private static List<PlatformType> parsePlatformTypes(
            NodeList platformTypesNodeList) {
        List<PlatformType> platformTypes = null;

        if (platformTypesNodeList != null) {
            platformTypes = new ArrayList<PlatformType>();

            for (int i = 0; i < platformTypesNodeList.getLength(); i++) {
                platformTypesNodeList.item(i).normalize();

                // Only nodes named exactly PlatformType are converted; null results from the
                // factory are dropped and order is kept.
                if (platformTypesNodeList.item(i).getNodeName().equals(XMLElements.PlatformType)) {
                    PlatformType platformType = PlatformTypeFactory.createPlatformType(platformTypesNodeList.item(i));

                    if (platformType != null) {
                        platformTypes.add(platformType);
                    }
                }
            }
        }

        return platformTypes;
    }
}
