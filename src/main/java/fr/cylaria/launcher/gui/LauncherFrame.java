/*
 * Main launcher window: it owns the main panel, the updater and the game launcher, swaps content
 * panels, tracks held keys and offers helpers for running work on or off the Swing event thread.
 * Every content change goes through setContentPane, which tells the old panel it is being replaced
 * and the new one that it is shown, and keeps the new one as the target for key presses. A global
 * key dispatcher fills pressedKeys, which isKeyPressed exposes, for example to test whether
 * Control is held. Closing is handled in processWindowEvent, which asks for confirmation while an
 * update or the game is running and then exits the JVM.
 */
package fr.cylaria.launcher.gui;

import com.sun.istack.internal.Nullable;

import fr.cylaria.launcher.game.GameLauncher;
import fr.cylaria.launcher.game.Updater;
import fr.cylaria.launcher.gui.panels.AbstractLauncherPanel;
import fr.cylaria.launcher.gui.panels.AccountConnectionPanel;
import fr.cylaria.launcher.gui.panels.AccountSelectionPanel;
import fr.cylaria.launcher.gui.panels.MainLauncherPanel;
import fr.cylaria.launcher.gui.panels.SplashPanel;
import fr.cylaria.launcher.settings.Settings;
import fr.cylaria.launcher.utils.Utils;
import fr.cylaria.launcher.utils.concurrent.FrameCompletableFuture;
import fr.cylaria.launcher.utils.concurrent.NoExceptionCallable;
import fr.cylaria.launcher.utils.concurrent.ThrowableCallable;
import fr.cylaria.launcher.utils.concurrent.ThrowableRunnable;
import fr.theshark34.swinger.Swinger;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class LauncherFrame extends JFrame implements KeyListener {
    /**
     * Key codes currently held. The set is changed only by the key dispatcher and read through
     * isKeyPressed.
     */
    private final HashSet<Integer> pressedKeys = new HashSet<>();
    public static final BufferedImage iconImage = Utils.getImageResource("icon.png");

    public final Updater updater;
    public final GameLauncher gameLauncher;

    public final MainLauncherPanel mainPanel;

    @Nullable
    private AbstractLauncherPanel visiblePanel;

    public LauncherFrame() {
        super("Exemplar Launcher");
        this.setSize(1090, 647);
        // The window does not close by itself; processWindowEvent decides whether to exit.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setLocationRelativeTo(null);
        this.setResizable(false);
        this.setIconImage(iconImage);
        this.getContentPane().setBackground(Swinger.TRANSPARENT);

        // mainPanel must exist before the Updater is built, because the Updater constructor reads
        // it from this frame.
        mainPanel = new MainLauncherPanel(this);
        updater = new Updater(this);
        gameLauncher = new GameLauncher(this);

        // Keys go to the focused component, so they are read before it: presses in this window,
        // releases in any, so that a key released in a dialog is not kept pressed.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
            if(e.getID() == KeyEvent.KEY_RELEASED) keyReleased(e);
            else if(e.getID() == KeyEvent.KEY_PRESSED && SwingUtilities.getRoot(e.getComponent()) == this) keyPressed(e);
            // Returning false leaves the event undelivered by the dispatcher, so the focused
            // component still receives it normally.
            return false;
        });

        setContentPane(new SplashPanel(this));
        setVisible(true);
    }

    public void displayMainPanel() {
        // With no saved account the user is sent to the connection panel with no previous panel,
        // instead of the main panel.
        if(Settings.settings.connectedAccounts.hasNoAccounts()) {
            displayAccountConnectionPanel(null);
        } else {
            setContentPane(mainPanel);
        }
    }

    public void displayAccountSelectionPanel() {
        setContentPane(new AccountSelectionPanel(this));
    }

    public void displayAccountConnectionPanel(AbstractLauncherPanel previous) {
        setContentPane(new AccountConnectionPanel(this, previous));
    }

    @Override
    public void setContentPane(Container container) {
        // The outgoing panel is notified before the incoming one, so onReplaced always runs before
        // the next onDisplayed.
        if(visiblePanel != null) visiblePanel.onReplaced();

        if(container instanceof AbstractLauncherPanel) {
            visiblePanel = (AbstractLauncherPanel) container;
            visiblePanel.onDisplayed();
        } else {
            // Containers that are not launcher panels clear the key-press target, so keyPressed
            // forwards nothing while they are shown.
            visiblePanel = null;
        }

        super.setContentPane(container);
        // Validation is needed after swapping the content pane so the new panel is laid out.
        validate();
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        // The superclass runs first; with DO_NOTHING_ON_CLOSE it does not close the window, so
        // this block alone decides.
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            String warnMsg = null;
            // When both an update and the game are running, only the update warning is shown, but
            // both are stopped below.
            if(updater.isRunning()) warnMsg = "Un téléchargement est actutellement en cours. En fermant le launcher, celui-ci va se terminer. Êtes-vous sûr ?";
            else if(gameLauncher.isRunning()) warnMsg = "Le jeu est actuellement en cours d'exécution. En fermant le launcher, celui-ci va se fermer. Êtes-vous sûr ?";
            if(warnMsg != null) {
                // Any answer other than Yes, including closing the dialog, leaves the launcher
                // open.
                if(JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, warnMsg, "Avertissement - Exemplar Launcher", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) return;
                // cancelUpdate may block for up to 10 s while the download thread stops.
                updater.cancelUpdate();
                gameLauncher.closeProcess();
            }
            dispose();
            System.exit(0);
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {}

    @Override
    public void keyPressed(KeyEvent e) {
        pressedKeys.add(e.getKeyCode());
        if(visiblePanel != null) visiblePanel.keyPressed(e);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        pressedKeys.remove(e.getKeyCode());
    }

    public boolean isKeyPressed(int keyCode) {
        return pressedKeys.contains(keyCode);
    }

    public void sendToFront() {
        toFront();
        // Briefly setting always-on-top and clearing it again lifts the window above the others
        // without keeping it pinned there.
        setAlwaysOnTop(true);
        setAlwaysOnTop(false);
    }

    // UI thread util functions

    public void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException {
        // Runs directly on the event thread because EventQueue.invokeAndWait throws an Error when
        // called from that thread.
        if(EventQueue.isDispatchThread()) runnable.run();
        else EventQueue.invokeAndWait(runnable);
    }

    public void invokeAndWaitNoException(Runnable runnable) {
        try {
            invokeAndWait(runnable);
        } catch (InterruptedException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public <V> V invokeAndWait(NoExceptionCallable<V> callable) throws InterruptedException, InvocationTargetException {
        if(EventQueue.isDispatchThread()) return callable.call();
        else {
            // A one-element array carries the result out of the lambda, since a captured local
            // variable cannot be assigned inside it.
            Object[] returnValue = new Object[1];
            EventQueue.invokeAndWait(() -> returnValue[0] = callable.call());
            return (V) returnValue[0];
        }
    }

    public <V> V invokeAndWaitNoException(NoExceptionCallable<V> callable) {
        try {
            return invokeAndWait(callable);
        } catch (InterruptedException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public void invokeLater(Runnable runnable) {
        EventQueue.invokeLater(runnable);
    }

    /**
     * Adapts a runnable into a callable that yields null, so both overloads share one
     * thread-and-future path.
     */
    public FrameCompletableFuture<Void> runInThreadAndThen(ThrowableRunnable runnable) {
        return runInThreadAndThen(() -> {
            runnable.run();
            return null;
        });
    }

    public <T> FrameCompletableFuture<T> runInThreadAndThen(ThrowableCallable<T> callable) {
        FrameCompletableFuture<T> future = new FrameCompletableFuture<>(this);
        // Each call starts a new thread. The future is completed with the callable's result or
        // with whatever it threw, so failures reach the future instead of being lost on the
        // thread.
        new Thread(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        }).start();
        return future;
    }
}
