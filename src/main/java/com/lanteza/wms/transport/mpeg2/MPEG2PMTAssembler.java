/*
 * Follows the program map table of one program. monitorStart has the multiplexed stream route the
 * PMT PID to a new section assembler that reports back to this object. headerNotify passes on only
 * sections with table id 2 whose extension equals the program number. buildTable turns the
 * collected sections into a ProgramMapTable, gives it to the listener and keeps it. monitorStop
 * undoes the routing.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler {
   public ProgramMapTable PMT = null;
   public int PID = -1;
   public int programNo = -1;
   public IMPEG2StreamListener listener = null;
   protected boolean deliverSection = false;
   private MPEG2MPTS mpts = null;
   private MPEG2SectionAssembler sectionAssembler = null;
   private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

   @Override
   public void adaptationHeader(AdaptationField adaptationField) {
      if(this.listener != null) {
         this.listener.adaptationFieldAvailable(adaptationField);
      }

   }

   @Override
   public boolean tableExist() {
      return this.PMT != null;
   }

   @Override
   public int tableVersion() {
      return this.PMT != null?this.PMT.version:-1;
   }

   @Override
   public boolean headerNotify(MPEG2Section section) {
      // Table id 2 is the PMT in MPEG-2; sections for other programs on a shared PID are dropped
      // here.
      return section.getTableID() == 2 && section.getTableIDExtension() == this.programNo?super.headerNotify(section):false;
   }

   @Override
   public void buildTable() {
      try {
         // If construction throws IllegalArgumentException, the previous PMT stays in place and a
         // throttled warning is logged.
         ProgramMapTable table = new ProgramMapTable(this.sections);
         this.sections = null;
         this.listener.pmtAvailable(table);
         this.PMT = table;
      } catch (IllegalArgumentException e) {
         if(this.logThrottle.doLog()) {
            WMSLoggerFactory.getLogger((Class)null).warn(Base64.getChars(19 * 13, ""), e);
         }
      }

   }

   public void monitorStart(ProgramAssociationTable.ProgramEntry programEntry, IMPEG2StreamListener listener, MPEG2MPTS mpts) {
      // With a null listener nothing is started, and an entry with the same PID and program number
      // keeps the current monitoring.
      if(listener != null) {
         if(programEntry.pmtPID != this.PID || programEntry.programNo != this.programNo) {
            if(this.sectionAssembler != null) {
               this.monitorStop();
            }

            this.PID = programEntry.pmtPID;
            this.programNo = programEntry.programNo;
            listener.logInfo(this.getShortClassName() + Base64.getChars(25 * 45, "") + this.PID + Base64.getChars(374 / 78, "") + this.programNo);
            this.sectionAssembler = new MPEG2SectionAssembler();
            this.sectionAssembler.setHeaderLengthMin(8);
            this.sectionAssembler.listeners.add(this);
            this.listener = listener;
            this.mpts = mpts;
            this.mpts.startStream(this.PID, this.sectionAssembler);
         }
      }
   }

   public void monitorStop() {
      // A non-null listener marks an active monitor, so a second call does nothing.
      if(this.listener != null) {
         this.listener.logInfo(this.getShortClassName() + JSON.endsWith("", 40 - -63));
         this.listener = null;
         this.mpts.stopStream(this.PID);
         this.sectionAssembler.listeners.remove(this);
         this.sectionAssembler = null;
         this.mpts = null;
      }

   }
}
