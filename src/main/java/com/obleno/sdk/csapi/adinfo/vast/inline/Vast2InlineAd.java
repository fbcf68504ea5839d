/*
 * Reads a VAST 2 inline ad, adding non-linear creative handling, the error URL and AdServer
 * extension values on top of InlineAd. Non-linear ads are built during InlineAd's constructor
 * through the overridden handleNonLinearAds. The ad context and position come from
 * findAdServerAttribute, which scans the Extension elements of the first Extensions block. The
 * results are kept in fields, so later calls skip the scan.
 */
package com.obleno.sdk.csapi.adinfo.vast.inline;

import com.obleno.sdk.csapi.adinfo.AdFactory;
import com.obleno.sdk.csapi.tracking.Beacon;
import com.obleno.sdk.csapi.tracking.urls.ErrorUrl;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.xml.Strings;
import com.obleno.sdk.xml.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Vast2InlineAd extends InlineAd {
   /**
    * -1 means the position has not been read yet, or no AdServer value was found.
    */
   private int position;

   public Vast2InlineAd(Element adElement) {
      super(adElement);
      // This assignment runs only after InlineAd's constructor, including handleNonLinearAds, has
      // finished.
      this.position = -1;
   }

   // Reads the given child value from the AdServer-typed extension, preferring a nested OblenoExtension element.
   private String findAdServerAttribute(String elementTag) {
      if(this.adElement.getElementsByTagName("Extensions") != null && this.adElement.getElementsByTagName("Extensions").getLength() > 0) {
         Element extensions = (Element)this.adElement.getElementsByTagName("Extensions").item(0);
         NodeList extensionList = XmlUtils.findElementsByTag(extensions, "Extension", true);
         if(extensionList == null) {
            Logger.log(LoggingBehavior.ERRORS, "d", "No extensions were found!");
         } else {
            for(int index = 0; index < extensionList.getLength(); ++index) {
               Element extension = (Element)extensionList.item(index);
               NodeList oblenoExtensions = extension.getElementsByTagName("OblenoExtension");
               // When an Extension wraps an OblenoExtension, the type check and value lookup run
               // on the first wrapped element instead.
               if(oblenoExtensions != null && oblenoExtensions.getLength() != 0) {
                  try {
                     extension = (Element)oblenoExtensions.item(0);
                  } catch (Exception e) {
                     Logger.log(LoggingBehavior.ERRORS, "d", "Error getting OblenoExtension element");
                  }
               }

               // The match is case-insensitive, so type="adserver" also counts.
               if((extension.getAttribute("type")).equalsIgnoreCase("AdServer")) {
                  String value = XmlUtils.getElementTextByTag(extension, elementTag);
                  // A matching extension without the tag does not end the search; the next
                  // Extension is tried.
                  if(value != null) {
                     return value;
                  }
               }
            }

            // Reached when no AdServer extension held the tag. The caller then receives null.
            Logger.log(LoggingBehavior.ERRORS, "d", "No Adserver tag or attribute was found for the context");
         }
      } else {
         Logger.log(LoggingBehavior.ERRORS, "d", "No Extensions tag!");
      }

      return null;
   }

   @Override
   protected final void handleNonLinearAds(Element nonLinearAds) {
      // Each NonLinear descendant becomes one ad of type "vast2nonLinear". An empty NonLinearAds
      // only logs and adds nothing.
      NodeList nonLinearList = nonLinearAds.getElementsByTagName("NonLinear");
      Element extensions;
      if(nonLinearList.getLength() > 0) {
         for(int index = 0; index < nonLinearList.getLength(); ++index) {
            Node nonLinear = nonLinearList.item(index);
            extensions = null;
            // The lookup is repeated for every NonLinear, but it always yields the same first
            // Extensions element of the ad.
            if(this.adElement.getElementsByTagName("Extensions").getLength() > 0) {
               extensions = (Element)this.adElement.getElementsByTagName("Extensions").item(0);
            }

            this.nonLinearAds.add(AdFactory.create((Element)nonLinear, "vast2nonLinear", this.sourceType, extensions));
         }
         return;
      } else {
         Logger.log(LoggingBehavior.ERRORS, "d", "NonLinear ad has to present for Inline Vast2 NonLinearAds tag");
         return;
      }
   }

   @Override
   public final ArrayList<Beacon> getErrors() {
      if(this.errors == null) {
         this.errors = new ArrayList();
         // Only the first Error text is used, so at most one ErrorUrl is stored. The list is
         // cached even when empty.
         String errorText = XmlUtils.getElementTextByTag(this.adElement, "Error");
         if(errorText != null && !errorText.equals("")) {
            this.errors.add(new ErrorUrl(errorText, ""));
         }
      }

      return this.errors;
   }

   @Override
   public final String getAdContext() {
      if(this.adContext == null) {
         this.adContext = this.findAdServerAttribute("AdContext");
         // A missing value is stored as an empty string. That makes the field non-null, so the
         // extension scan runs only once.
         if(this.adContext == null){ this.adContext = ""; }
      }
      return this.adContext;
   }

   @Override
   public final int getPosition() {
      // The scan repeats on every call while no value has been found. It also repeats if
      // Strings.parsePosition itself returns -1.
      if(this.position == -1) {
         String positionText = this.findAdServerAttribute("Position");
         if(positionText != null) {
            this.position = Strings.parsePosition(positionText);
         }
      }

      return this.position;
   }
}
