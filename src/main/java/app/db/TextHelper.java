/*
 * Text helpers used alongside the database calls. findBestMatchId runs a search that keeps
 * shortening the query, using DatabaseAccess.findItemsByName. Alongside it sit a random UUID
 * source, a stripper that turns HTML text into plain text, and a word walker. The two methods with
 * loops keep all their state in local variables. extractWord reports how far it moved through the
 * text in a one-slot array that the caller passes in.
 */
package app.db;

import app.db.model.Position;

import java.sql.Connection;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHelper {
   // Shortens the query one character at a time until a lookup returns something;
   // a position with offset 0 wins over the first one found.
   public int findBestMatchId(DatabaseAccess database, Connection connection, String query) {
      // Stays -1 when query is null or empty, or when no prefix of it matches anything.
      int bestId = -1;
      if(query != null) {
         // Example: "Cats" becomes "cats". If "cats" finds nothing, "cat" is tried, then "ca",
         // then "c", and the loop stops at the first prefix whose lookup returns any position.
         for(query = query.toLowerCase(); !query.isEmpty() && bestId < 0; query = query.substring(0, query.length() - 1)) {
            int firstId = -1;

            // Results are checked in the order the lookup returns them, at most 200 per prefix.
            for(Position position : database.findItemsByName(connection, query, 200)) {
               if(position.getStartPos() == 0) {
                  bestId = position.getItemId();
                  break;
               }

               if(firstId < 0) {
                  firstId = position.getItemId();
               }
            }

            // With no offset-0 hit, the first result's item id is used. It stays -1 only if the
            // lookup was empty, which lets the loop try a shorter prefix.
            if(bestId < 0) {
               bestId = firstId;
            }
         }
      }

      return bestId;
   }

   public String newUuid() {
      return UUID.randomUUID().toString();
   }

   public boolean isValidWord(String word) {
      return false;
   }

   /**
    * Only text that starts with "<html>", in any letter case, is changed; anything else is
    * returned as is, and text must not be null. The order of steps matters. <br> tags become
    * spaces before all other tags are removed. &amp; is decoded last, so "&amp;lt;" ends as "&lt;"
    * instead of "<".
    */
   public String stripHtml(String text) {
      return text.length() >= 6 && text.substring(0, 6).compareToIgnoreCase("<html>") == 0?text.replaceAll("(?i)(<br[ /]*>)", " ").replaceAll("(<([^>]+)>)", "").replaceAll("(?i)(&nbsp;)", " ").replaceAll("(?i)(&lt;)", "<").replaceAll("(?i)(&gt;)", ">").replaceAll("(?i)(&quot;)", "\"").replaceAll("(?i)(&amp;)", "&"):text;
   }

   // Skips the leading word and returns the text from the first following word that
   // isValidWord rejects, or "" if there is none; offset[0] grows by the skipped length.
   public String extractWord(String text, int[] offset) {
      Pattern separator = Pattern.compile("[ \t\r\n]");
      String result = "";
      String word = "";
      // The first word is never passed to isValidWord; checking starts only after the first run of
      // separators.
      boolean firstPass = true;

      while(true) {
         int breakIndex = -1;
         Matcher matcher = separator.matcher(text);
         if(matcher.find()) {
            breakIndex = matcher.start();
         }

         if(!firstPass) {
            if(breakIndex >= 0) {
               word = text.substring(0, breakIndex);
            } else {
               word = text;
            }

            // Trims leading and trailing characters that are neither letters nor digits, so
            // "(hello)," is checked as "hello".
            while(!word.isEmpty() && !Character.isLetter(word.charAt(0)) && !Character.isDigit(word.charAt(0))) {
               word = word.substring(1);
            }

            while(!word.isEmpty() && !Character.isLetter(word.charAt(word.length() - 1)) && !Character.isDigit(word.charAt(word.length() - 1))) {
               word = word.substring(0, word.length() - 1);
            }
         }

         if(!firstPass && !this.isValidWord(word)) {
            result = text;
            break;
         }

         if(breakIndex < 0) {
            break;
         }

         int length = text.length();

         // Moves past the separator and any following non-letter, non-digit characters, so the
         // next text starts on a letter or digit.
         while(++breakIndex < length && !Character.isLetter(text.charAt(breakIndex)) && !Character.isDigit(text.charAt(breakIndex))) {
         }

         // Stops when nothing but separators and punctuation remains; result is then still "".
         if(length - breakIndex <= 0) {
            break;
         }

         // Example: for "go  to x" the first pass finds the break at 2, skips to 4, adds 4 to
         // offset[0] and continues with "to x". The caller's array needs at least one slot.
         offset[0] += breakIndex;
         text = text.substring(breakIndex);
         firstPass = false;
      }

      return result;
   }
}
