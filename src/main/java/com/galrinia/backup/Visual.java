/*
 * Supplies the shared look of the Swing interface: a fixed color palette, one font family chosen
 * when the class loads, and factory methods that each return a new, already styled label, button,
 * text field, password field or checkbox. Every font goes through fonte, so all text uses FAMILIA.
 * The rounded button paints its own background before Swing draws its text, and the checkbox swaps
 * two Quadrado icons for its unchecked and checked states.
 */
package com.galrinia.backup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A cara da interface: paleta, fontes e componentes desenhados à mão.
 */
final class Visual {

    static final Color AZUL = new Color(0x2b, 0x83, 0xc9);
    static final Color VERDE = new Color(0x30, 0xa0, 0x4e);
    static final Color VERDE_TEXTO = new Color(0x1e, 0x84, 0x49);
    static final Color VERMELHO = new Color(0xc0, 0x39, 0x2b);
    static final Color TEXTO = new Color(0x33, 0x33, 0x33);
    static final Color CINZA = new Color(0x5d, 0x69, 0x76);
    static final Color LINHA = new Color(0xd7, 0xde, 0xe6);
    static final Color FUNDO_AVISO = new Color(0xfd, 0xf1, 0xef);
    static final Color FUNDO_OK = new Color(0xea, 0xf7, 0xee);

    /**
     * Computed once, when the class is initialized; familia catches any exception from the font
     * query, so the fallback is SansSerif.
     */
    static final String FAMILIA = familia();

    private Visual() {
    }

    private static String familia() {
        try {
            // Segoe UI is used only when the local graphics environment lists that exact family
            // name; otherwise the logical SansSerif font is used.
            return Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getAvailableFontFamilyNames()).contains("Segoe UI")
                    ? "Segoe UI" : "SansSerif";
        } catch (Exception e) {
            return "SansSerif";
        }
    }

    static Font fonte(int estilo, int tamanho) {
        return new Font(FAMILIA, estilo, tamanho);
    }

    static JLabel texto(String texto, int tamanho, Color cor) {
        JLabel l = new JLabel(texto);
        l.setFont(fonte(Font.PLAIN, tamanho));
        l.setForeground(cor);
        return l;
    }

    /**
     * Reuses texto for text and color, then swaps the plain font for a bold one of the same size.
     */
    static JLabel negrito(String texto, int tamanho, Color cor) {
        JLabel l = texto(texto, tamanho, cor);
        l.setFont(fonte(Font.BOLD, tamanho));
        return l;
    }

    /** Botão redondo de verdade: desenha o próprio preenchimento. */
    static JButton botao(String texto, Color fundo) {
        JButton b = new JButton(texto) {
            @Override
            protected void paintComponent(Graphics g) {
                // Paints on a copy of the Graphics, so the antialias hint and the fill color do
                // not carry over to the text that super draws afterwards.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // A disabled button is always gray, even under the mouse; an enabled button
                // darkens fundo only while hovered.
                Color cor = !isEnabled() ? new Color(0xb4, 0xb9, 0xbe)
                        : (getModel().isRollover() ? fundo.darker() : fundo);
                g2.setColor(cor);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
                g2.dispose();
                // Runs after the fill so the text lands on top of it; with the content area fill
                // off, super adds only text and icon, not a rectangular background.
                super.paintComponent(g);
            }
        };
        b.setFont(fonte(Font.BOLD, 16));
        b.setForeground(Color.WHITE);
        // These four calls keep the look and feel from painting its own square background, border
        // and focus ring, and let the parent show through the corners outside the 14-pixel arc.
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setOpaque(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The padding, 10 above and below and 22 at each side, sets the preferred size around the
        // text.
        b.setBorder(BorderFactory.createEmptyBorder(10, 22, 10, 22));
        return b;
    }

    /**
     * Flattened like botao but with no custom paint, so only blue text shows; zero side padding
     * and left alignment line it up with nearby labels.
     */
    static JButton link(String texto) {
        JButton b = new JButton(texto);
        b.setFont(fonte(Font.PLAIN, 14));
        b.setForeground(AZUL);
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setOpaque(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        b.setHorizontalAlignment(SwingConstants.LEFT);
        return b;
    }

    /** Campo com letra grande e nada mais que uma linha embaixo. */
    static JTextField campo(String valor) {
        JTextField c = new JTextField(valor);
        estilizar(c);
        return c;
    }

    static JPasswordField senha(String valor) {
        JPasswordField c = new JPasswordField(valor);
        estilizar(c);
        return c;
    }

    /**
     * Shared by campo and senha because JPasswordField extends JTextField; the matte border draws
     * only a 2-pixel bottom line, and the inner empty border keeps the text off that line.
     */
    private static void estilizar(JTextField c) {
        c.setFont(fonte(Font.PLAIN, 16));
        c.setForeground(TEXTO);
        c.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 2, 0, LINHA),
                BorderFactory.createEmptyBorder(4, 2, 4, 2)));
        c.setPreferredSize(new Dimension(220, 34));
    }

    static JCheckBox caixa(String texto, boolean marcada) {
        JCheckBox c = new JCheckBox(texto, marcada);
        c.setFont(fonte(Font.PLAIN, 17));
        c.setForeground(TEXTO);
        c.setOpaque(false);
        c.setFocusPainted(false);
        c.setIconTextGap(12);
        c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Replaces the look and feel box; Swing shows the selected icon while the box is checked.
        c.setIcon(new Quadrado(false));
        c.setSelectedIcon(new Quadrado(true));
        return c;
    }

    /** Caixinha arredondada: marcada, vem preenchida em azul com o visto branco. */
    private static final class Quadrado implements Icon {
        private final boolean marcado;

        Quadrado(boolean marcado) {
            this.marcado = marcado;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (marcado) {
                g2.setColor(AZUL);
                g2.fillRoundRect(x, y, 22, 22, 6, 6);
                g2.setColor(Color.WHITE);
                g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Checkmark from (5,11) down to (9,16) and up to (17,6), relative to the icon
                // corner.
                g2.drawPolyline(new int[]{x + 5, x + 9, x + 17}, new int[]{y + 11, y + 16, y + 6}, 3);
            } else {
                g2.setColor(Color.WHITE);
                g2.fillRoundRect(x, y, 22, 22, 6, 6);
                g2.setColor(new Color(0x8a, 0x94, 0x9e));
                g2.setStroke(new BasicStroke(2f));
                // Inset by 1 and sized 20 so the 2-pixel stroke stays inside the 22-pixel box.
                g2.drawRoundRect(x + 1, y + 1, 20, 20, 6, 6);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            // Matches the 22-pixel drawing, so layout reserves exactly the painted area.
            return 22;
        }

        @Override
        public int getIconHeight() {
            return 22;
        }
    }

}
