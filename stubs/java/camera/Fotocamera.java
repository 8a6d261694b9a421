/*
 * Stand-in for the device's camera (no camera exists where the app runs on the host). Its picture is
 * the image file named by the system property "fotocamera.immagine" (any format javax.imageio reads,
 * e.g. PNG); with no such property or file the camera sees nothing. BarcodeCaptureActivity reads its
 * frames from here.
 */
package camera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Fotocamera {

    /** The setting that names the image file the camera sees. */
    public static final String IMMAGINE = "fotocamera.immagine";

    /** One frame: its size and its ARGB pixels, row by row. */
    public static class Fotogramma {
        public final int larghezza, altezza;
        public final int[] pixel;

        Fotogramma(int larghezza, int altezza, int[] pixel) {
            this.larghezza = larghezza;
            this.altezza = altezza;
            this.pixel = pixel;
        }
    }

    private boolean aperta = true;

    /** Opens the camera; a picture from a file needs neither focus nor flash. */
    public static Fotocamera apri(boolean autoFocus, boolean flash) {
        return new Fotocamera();
    }

    /** The frame the camera sees now, or null when it sees no picture (or is closed). */
    public Fotogramma scatta() {
        String nome = System.getProperty(IMMAGINE);
        if (!aperta || nome == null || !new File(nome).isFile()) return null;
        try {
            BufferedImage immagine = ImageIO.read(new File(nome));
            if (immagine == null) return null;
            int w = immagine.getWidth(), h = immagine.getHeight();
            return new Fotogramma(w, h, immagine.getRGB(0, 0, w, h, null, 0, w));
        } catch (IOException e) {
            return null;
        }
    }

    public void chiudi() {
        aperta = false;
    }
}
