/*
 * Reads a VAST wrapper ad, whose content is reached through its tag URI. It passes isWrapper true
 * to InlineAd so AdFactory receives that flag for linear and companion creatives. It also
 * overrides the non-linear handling, the error URL and the max non-linear duration. Errors and the
 * duration are kept in inherited fields, while the tag URI is read from the element on each call.
 */
package com.obleno.sdk.csapi.adinfo.vast.inline;

import com.obleno.sdk.csapi.adinfo.AdFactory;
import com.obleno.sdk.csapi.tracking.urls.ErrorUrl;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.xml.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WrapperAd extends InlineAd {

   public WrapperAd(Element adElement) {
      super(adElement, true);
   }

   @Override
   protected final void handleNonLinearAds(Element nonLinearAds) {
      NodeList nonLinearList = nonLinearAds.getElementsByTagName("NonLinear");
      NodeList trackingEventsList = nonLinearAds.getElementsByTagName("TrackingEvents");
      // NonLinear and TrackingEvents together are rejected: the error is logged and no non-linear
      // ad is added.
      if(nonLinearList.getLength() > 0 && trackingEventsList.getLength() > 0) {
         Logger.log(LoggingBehavior.ERRORS, "e", "Cannot have tracking events and nonLinear creative under the same NonLinearAds tag!");
      } else if(nonLinearList.getLength() > 0) {
         for(int index = 0; index < nonLinearList.getLength(); ++index) {
            Node nonLinear = nonLinearList.item(index);
            Element extensions = null;
            if(this.adElement.getElementsByTagName("Extensions").getLength() > 0) {
               extensions = (Element)this.adElement.getElementsByTagName("Extensions").item(0);
            }

            this.nonLinearAds.add(AdFactory.create((Element)nonLinear, "vast2nonLinear", this.sourceType, extensions));
         }
      } else {
         Element extensions = null;
         if(this.adElement.getElementsByTagName("Extensions").getLength() > 0) {
            extensions = (Element)this.adElement.getElementsByTagName("Extensions").item(0);
         }

         this.nonLinearAds.add(AdFactory.create(nonLinearAds, "vast2nonLinear", this.sourceType, extensions));
      }
   }

   @Override
   public final int getMaxNonLinearDuration() {
      if(this.maxNonLinearDuration != 0) {
         if(this.adElement.getElementsByTagName("Extensions") != null && this.adElement.getElementsByTagName("Extensions").getLength() > 0) {
            NodeList extensionsList = this.adElement.getElementsByTagName("Extensions");
            NodeList extensionList = XmlUtils.findElementsByTag((Element)extensionsList.item(0), "Extension", true);
            if(extensionList != null) {
               // Each AdServer extension overwrites the field, so the value from the last one is
               // kept. Every non-AdServer extension logs separately.
               for(int index = 0; index < extensionList.getLength(); ++index) {
                  Element extension = (Element)extensionList.item(index);
                  if((extension.getAttribute("type")).equalsIgnoreCase("AdServer")) {
                     this.maxNonLinearDuration = XmlUtils.parseIntOrZero(XmlUtils.getElementTextByTag(extension, "MaxNonLinearDuration"));
                  } else {
                     Logger.log(LoggingBehavior.ERRORS, "e", "No AdServer typed Extension tag was found!");
                  }
               }
            } else {
               Logger.log(LoggingBehavior.ERRORS, "e", "No Extension tags were found!");
            }
         } else {
            Logger.log(LoggingBehavior.ERRORS, "e", "No Extenstions tag!");
            // -1 marks an ad with no Extensions block.
            this.maxNonLinearDuration = -1;
         }
      }

      return this.maxNonLinearDuration;
   }

   @Override
   public final ArrayList getErrors() {
      if(this.errors == null) {
         this.errors = new ArrayList();
         // Only the first Error text is turned into an ErrorUrl. The list is cached even when
         // empty.
         String errorText = XmlUtils.getElementTextByTag(this.adElement, "Error");
         if(errorText != null && !errorText.equals("")) {
            this.errors.add(new ErrorUrl(errorText, "", (byte)0));
         }
      }

      return this.errors;
   }

   @Override
   public final String getVastAdTagUri() {
      // VASTAdTagURI wins over DAASTAdTagURI, and null comes back when neither has text.
      String tagUri = XmlUtils.getFirstNonEmptyText(this.adElement, "VASTAdTagURI");
      if(tagUri == null) {
         tagUri = XmlUtils.getFirstNonEmptyText(this.adElement, "DAASTAdTagURI");
      }

      return tagUri;
   }
}
