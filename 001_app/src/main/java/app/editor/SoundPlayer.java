/*
 * Plays a sound resource packaged with the application, decoding it to 16-bit PCM and writing it
 * to an audio output line. The constructor opens the streams and the line; playStream then blocks
 * until the sound ends and closes the line and the streams. The static play methods create a new
 * player for each call, and three of them are gated by a Settings flag.
 */
package app.editor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import app2.Settings;

public class SoundPlayer {
   private AudioInputStream sourceStream, pcmStream;
   private AudioFormat sourceFormat, pcmFormat;
   private BufferedInputStream buffered;
   private boolean looping = false;
   private SourceDataLine line;


   public SoundPlayer(String fileName) {

      try {
         InputStream is = SoundPlayer.class.getResourceAsStream(fileName);

         // AudioSystem.getAudioInputStream needs a stream that supports mark and reset, which the
         // buffer provides.
         buffered = new BufferedInputStream(is);


         sourceStream = AudioSystem.getAudioInputStream(buffered);


         pcmStream = null;

         if (sourceStream != null) {
            // The target format keeps the source rate and channel count, with 2 bytes per sample
            // per channel, little-endian; stereo, for example, gives 4-byte frames.
            sourceFormat = sourceStream.getFormat();

            // decode to 16-bit signed little-endian PCM
            pcmFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sourceFormat
                  .getSampleRate(), 16, sourceFormat.getChannels(), sourceFormat.getChannels() * 2,
                  sourceFormat.getSampleRate(), false);

            pcmStream = AudioSystem.getAudioInputStream(pcmFormat, sourceStream);

            line = openLine(pcmFormat);

         }

      } catch (UnsupportedAudioFileException ex) {
         // Any of these failures leaves line null, so playStream then only closes the streams.
         ex.printStackTrace();
      } catch (IOException ex) {
         ex.printStackTrace();
      } catch (LineUnavailableException ex) {
         ex.printStackTrace();
      } catch (IllegalArgumentException ex) {
         // no audio line for this format (a machine without sound): nothing is played
         System.out.println(ex.getMessage());
      }
   }

   private SourceDataLine openLine(AudioFormat pcmFormat) throws LineUnavailableException {
      SourceDataLine line = null;
      line = (SourceDataLine) AudioSystem
            .getLine(new DataLine.Info(SourceDataLine.class, pcmFormat));
      line.open(pcmFormat);
      return line;
   }


   /**
    * Blocks the caller until the whole stream is written and drained. The outer loop makes one
    * pass, and more only while looping is set. The finally block closes the streams even after an
    * IO error.
    */
   public void playStream() {
      try {
         boolean loop = true;

         while (loop || looping) {
            loop = false;

            byte[] audioBuffer = new byte[4096];
            int bytesRead = 0;

            if (line != null) {
               line.start();
               while (bytesRead != -1) {
                  bytesRead = pcmStream.read(audioBuffer, 0, audioBuffer.length);
                  if (bytesRead != -1) {
                     line.write(audioBuffer, 0, bytesRead);
                  }
               }
               // drain waits for queued audio to finish before the line is stopped and closed.
               line.drain();
               line.stop();
               line.close();
            }
         }
      } catch (IOException ex) {
         ex.printStackTrace();
      } finally {
         closeStreams();
      }
   }

   private void closeStreams() {
      try {
         if (pcmStream != null)
            pcmStream.close();
         if (sourceStream != null)
            sourceStream.close();
         if (buffered != null)
            buffered.close();
      } catch (IOException ex) {
         ex.printStackTrace();
      }
   }

   private static int startCount = 1, maxCount = 9, minCount = 1;
   private static String soundPrefix = "clochettes_";

   public static void playSonnerie() {
      if (Settings.useLabels)
         playSound("sonneries_012.wav");
   }

   public static void playGouttes() {
      if (Settings.useTooltips)
         playSound("gouttes_002.wav");
   }

   public static void playRessort() {
      if (Settings.useShortcuts)
         playSound("ressorts_005.wav");
   }

   /**
    * Paths resolve under /ressources/sounds/, and the call blocks while the sound plays.
    */
   public static void playSound(String fileName) {
      new SoundPlayer("/ressources/sounds/" + fileName).playStream();
   }
}
