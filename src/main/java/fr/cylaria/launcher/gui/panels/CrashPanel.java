/*
 * Shows the screen seen after the game ends badly: a title and the captured crash text in a
 * scrollable area, with a button that uploads the report. The constructor reads the analyser's
 * logging state once to pick the title and the displayed text. A confirmed submit sends the tail
 * of the latest log file and the raw crash text as a multipart request. It then shows the server's
 * "explain" message, or a success notice on status 204. Closing returns to the main panel.
 */
package fr.cylaria.launcher.gui.panels;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import fr.cylaria.launcher.Launcher;
import fr.cylaria.launcher.game.GameLogAnalyser;
import fr.cylaria.launcher.gui.LauncherFrame;
import fr.cylaria.launcher.gui.components.buttons.AbstractButton;
import fr.cylaria.launcher.gui.components.buttons.CTextRoundedBackgroundButton;
import fr.cylaria.launcher.gui.components.buttons.CTransitionTexturedButton;
import fr.cylaria.launcher.utils.Constants;
import fr.cylaria.launcher.utils.GraphicsUtils;
import fr.cylaria.launcher.utils.Utils;
import fr.cylaria.launcher.utils.http.MultipartFormdataBuilder;
import fr.theshark34.swinger.Swinger;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public final class CrashPanel extends AbstractLauncherPanel
{
    /**
     * Built once in the static block; every submit from any instance posts here.
     */
    private static final URL logSubmitURL;
    private static final Font logsFont;
    private final File latestLogFile;
    /**
     * Kept unmodified for upload: the shown text may gain an appended note or be replaced, but the
     * error_report field always gets the analyser's raw value.
     */
    private final String crashReportValue;

    public CrashPanel(LauncherFrame launcherFrame, GameLogAnalyser logAnalyser, File latestLogFile)
    {
        super(launcherFrame);

        this.crashReportValue = logAnalyser.getValue();
        this.latestLogFile = latestLogFile;

        // Starts as the raw report; the switch below may append to it or replace it depending on
        // how far logging got.
        String logsText = crashReportValue;
        String titleText;

        // Cases intentionally fall through to share the title text
        switch(logAnalyser.getLoggingState())
        {
            // A crash report began but its end was never seen, so a warning is added under the
            // partial text before it takes the crash title.
            case LOGGING_CRASH_REPORT:
                logsText += "\n\nLa fin du crash report n'a pas pu être trouvée !";

            case CRASH_REPORT_ENDED:
                titleText = "Le jeu a planté !";
                break;

            // Nothing was captured, so the placeholder replaces the text, and the default
            // abnormal-end title is used.
            case IDLE:
                logsText = "<Aucun logs ne sont disponibles>";
            default:
                titleText = "Le jeu s'est terminé de façon anormale !";
                break;
        }

        CTransitionTexturedButton closeButton = new CTransitionTexturedButton(Utils.getImageResource("close.png"), this::onClose);
        closeButton.setBounds(1030, 20, 40, 40);
        add(closeButton);

        JLabel titleLabel = new JLabel(titleText, JLabel.CENTER);
        titleLabel.setFont(Constants.titleFont);
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setBounds(0, 30, 1090, 50);
        add(titleLabel);

        JTextArea logTextArea = new JTextArea(logsText);
        // Read-only but still selectable with a text cursor, so the user can copy the log.
        logTextArea.setEditable(false);
        logTextArea.setLineWrap(true);
        logTextArea.setWrapStyleWord(true);
        logTextArea.setFont(logsFont);
        logTextArea.setForeground(Color.WHITE);
        logTextArea.setOpaque(false);
        logTextArea.setBackground(Swinger.TRANSPARENT);
        logTextArea.setCursor(new Cursor(Cursor.TEXT_CURSOR));

        JScrollPane scrollPane = new JScrollPane(logTextArea);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        // Same rectangle as the rounded background painted in paintComponent; the transparent
        // viewport and pane let that background show through.
        scrollPane.setBounds(40, 90, 990, 450);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setBorder(null);
        add(scrollPane);

        CTextRoundedBackgroundButton submitButton = new CTextRoundedBackgroundButton(400, 35, 10, Constants.buttonBackgroundColor, "Envoyer le rapport d'erreur", Constants.buttonFontSmall, Color.WHITE, this::onSubmit);
        submitButton.setBounds(340, 557);

        // Without a log file there is nothing to upload, so onSubmit is only reachable when
        // latestLogFile is set.
        if(latestLogFile == null)
            submitButton.setEnabled(false);

        add(submitButton);
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // Painted after the superclass so the dark rounded box lies under the transparent log
        // area's bounds.
        GraphicsUtils.fillRoundRect(g, 40, 90, 990, 450, 10, Constants.darkBackgroundColor);
    }

    private void onClose(AbstractButton button, MouseEvent mouseEvent)
    {
        launcherFrame.displayMainPanel();
    }

    private void onSubmit(AbstractButton button, MouseEvent mouseEvent)
    {
        // Only an explicit OK sends anything; Cancel or closing the dialog returns without side
        // effects.
        if(JOptionPane.showConfirmDialog(this, "Le rapport envoyé ne sera visible que par les administrateurs et développeurs. " +
                "Il contiendra les derniers logs du jeu, qui pourraient contenir les éléments sensibles suivants :\n" +
                "- Le répertoire du jeu, qui peut contenir votre nom d'utilisateur sur votre ordinateur\n" +
                "- Le pseudo Minecraft utilisé\n" +
                "- Des informations systèmes, comme votre carte graphique, votre processeur et votre système d'exploitation\n\n" +
                "Confirmez-vous l'envoi du rapport d'erreur ?", "Confirmation de l'envoi du rapport d'erreur - Cylaria Launcher", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
        {
            // Declared outside the try so the finally block can close whichever of the two was
            // actually opened.
            RandomAccessFile randomAccessFile = null;
            InputStream responseStream = null;

            try
            {
                randomAccessFile = new RandomAccessFile(latestLogFile, "r");
                // Only send the end of the log; skip the first, possibly partial, line
                long seek = Math.max(0, randomAccessFile.length() - (1024 * 128) + 2);
                // Example: a 200000-byte log gives seek 200000 - 131072 + 2 = 68930; a 100000-byte
                // log gives a negative value, clamped to 0, so the whole file is sent.
                randomAccessFile.seek(seek);

                // Skipping to the next line break only happens when reading starts mid-file; at
                // offset 0 the first line is already whole.
                if(seek > 0)
                    randomAccessFile.readLine();

                HttpURLConnection connection = (HttpURLConnection) logSubmitURL.openConnection();
                MultipartFormdataBuilder formdataBuilder = new MultipartFormdataBuilder(connection);
                // The file is streamed from its current position, so only the tail after the
                // skipped line is uploaded.
                formdataBuilder.sendFile("gamelog", randomAccessFile, "gamelog.log");
                formdataBuilder.sendField("error_report", crashReportValue);
                formdataBuilder.finish();

                // An error status has its body, with the server's explanation, in the error stream.
                responseStream = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();

                // A 204 reply has no body; the button is disabled so the same report is not sent
                // twice.
                if(connection.getResponseCode() == 204)
                {
                    button.setEnabled(false);
                    JOptionPane.showMessageDialog(this, "Le rapport d'erreur a été envoyé !", "Cylaria Launcher", JOptionPane.INFORMATION_MESSAGE);
                }
                else
                    JOptionPane.showMessageDialog(this, String.format("Une erreur est survenue lors de l'envoi du rapport d'erreur :\n%s" , getErrorMessage(responseStream)), "Erreur - Cylaria Launcher", JOptionPane.ERROR_MESSAGE);
            }
            catch(IOException | JsonParseException e)
            {
                e.printStackTrace();
                // Network or file failures, and an answer that is no JSON, are all reported through
                // the shared error catcher rather than failing silently.
                Launcher.errorCatcher.catchError(e, "Une erreur est survenue lors de l'envoi du rapport d'erreur :");
            }
            finally
            {
                Utils.closeQuietly(randomAccessFile);
                Utils.closeQuietly(responseStream);
            }
        }
    }

    /**
     * Parses the response body as JSON and returns the "explain" member only when it is a string;
     * a non-object body, a missing member or a non-string value all yield an empty message.
     */
    private static String getErrorMessage(InputStream responseStream) throws IOException
    {
        JsonElement element = JsonParser.parseReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
        String errorMessage = "";

        if(element.isJsonObject())
        {
            JsonObject object = element.getAsJsonObject();
            JsonElement explain = object.get("explain");

            if(explain != null && explain.isJsonPrimitive())
            {
                JsonPrimitive primitive = explain.getAsJsonPrimitive();

                if(primitive.isString())
                    errorMessage = primitive.getAsString();
            }
        }

        return errorMessage;
    }

    static
    {
        try
        {
            logSubmitURL = new URL("https://launcher.example/api/error_report");
        }
        catch(MalformedURLException e)
        {
            // Wrapping in an unchecked exception makes class initialisation fail outright if the
            // constant address is malformed.
            throw new RuntimeException(e);
        }

        logsFont = new Font("Consolas", Font.PLAIN, 11);
    }
}
