/*
 * Walks the user through a PostgreSQL backup in one window by swapping screens in a shared central
 * panel. procurar starts a background search for installations and tries a default login; its
 * result leads to semPostgres, pedirConexao or mostrarBancos. pedirConexao and conectar retry with
 * what the user types, and mostrarBancos collects the chosen databases for fazerBackup, whose
 * worker dumps each one and hands the results to concluido. Instance fields carry the shared state
 * between screens: the installations found, the pg_dump in use, the last connection tried and the
 * server it reached. Background work runs in SwingWorkers, and every screen change happens in
 * their done or process methods.
 */
package com.galrinia.backup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * Janela principal do utilitário: localiza o PostgreSQL, conecta, e faz o
 * backup na Área de Trabalho. Cada etapa é uma "tela" montada no mesmo
 * painel central.
 */
public final class BackupGalriNia extends JFrame
{
    /** Área central, que troca de conteúdo a cada etapa. */
    private final JPanel corpo = new JPanel(new BorderLayout());

    /** Legenda do topo. */
    private final JLabel subtitulo =
            Visual.texto("Cópia de segurança dos bancos na Área de Trabalho", 14,
                    new Color(0xEA, 0xF3, 0xFB));

    /**
     * Installations found by LocalizadorPostgres; a folder the user picks is inserted at index 0,
     * and the default pg_dump is taken from index 0.
     */
    private List<InstalacaoPostgres> instalacoes = new ArrayList<>();
    /**
     * Installation whose pg_dump runs the backup. It stays null until one is found or picked, and
     * pedirConexao and mostrarBancos dereference it, so they are only reached once it is set.
     */
    private InstalacaoPostgres postgres;
    /**
     * Last connection tried, kept even when it failed, so the connection form is prefilled with
     * it. It starts with the defaults on the standard port.
     */
    private Conexao conexao = Conexao.padrao(Conexao.PORTA_PADRAO);
    /**
     * Result of the last successful consultar, giving the server version and database list; null
     * while no login has worked.
     */
    private Conexao.Servidor servidor;

    /**
     * Placeholder at index 0 of each database combo, so any index above 0 means a real database
     * was chosen.
     */
    private static final String ESCOLHA = "Escolha o banco...";

    /** Banco de dados -> nome que o usuário vê (padrão ou o que ele escolheu). */
    private final Map<String, String> rotulos = new LinkedHashMap<>();

    /**
     * Entry point: sets the system look and feel before any component exists, keeping the default
     * one if that fails. It then builds the window on the event thread and starts the search only
     * once the frame is visible.
     */
    public static void main(String[] args)
    {
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
        catch (Exception ignore) {}
        SwingUtilities.invokeLater(() ->
        {
            BackupGalriNia janela = new BackupGalriNia();
            janela.setVisible(true);
            janela.procurar();
        });
    }

    /**
     * Builds the fixed frame around the swappable corpo panel; the first screen is shown later by
     * procurar.
     */
    BackupGalriNia()
    {
        super("Backup GalriNia");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Um ícone por tamanho.
        setIconImages(Stream
                .of("/icone/icone-32.png", "/icone/icone-256.png")
                .map(BackupGalriNia.class::getResource)
                .filter(Objects::nonNull)
                .map(u -> new ImageIcon(u).getImage())
                .collect(Collectors.toList()));

        // Root panel: the blue header stays at the top for good, and only corpo below it changes
        // from screen to screen.
        JPanel raiz = new JPanel(new BorderLayout());
        raiz.setBackground(Color.WHITE);
        raiz.add(topo(), BorderLayout.NORTH);
        corpo.setBackground(Color.WHITE);
        corpo.setBorder(BorderFactory.createEmptyBorder(22, 28, 22, 28));
        raiz.add(corpo, BorderLayout.CENTER);
        setContentPane(raiz);

        // Esc fecha em qualquer tela.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // The minimum size is locked to the starting 620x520, so the window can grow but never
        // shrink below it.
        setSize(620, 520);
        setMinimumSize(getSize());
        setLocationRelativeTo(null);
    }

    /** Faixa azul do topo, com o título e a legenda. */
    private JComponent topo()
    {
        // Vertical box with the bold title, a 2-pixel gap and the shared subtitulo label.
        JPanel topo = new JPanel();
        topo.setLayout(new BoxLayout(topo, BoxLayout.Y_AXIS));
        topo.setBackground(Visual.AZUL);
        topo.setBorder(BorderFactory.createEmptyBorder(16, 28, 16, 28));
        topo.add(Visual.negrito("Backup GalriNia", 22, Color.WHITE));
        topo.add(Box.createVerticalStrut(2));
        topo.add(subtitulo);
        return topo;
    }

    /** Mostra a etapa sem botões fixos; o botão principal responde ao Enter. */
    private void mostrar(JComponent conteudo, JButton principal)
    {
        // Passing null for the buttons leaves corpo without a bottom bar; a null principal also
        // clears any earlier default button.
        mostrar(conteudo, null, principal);
    }

    /**
     * Mostra a etapa com os botões fixos embaixo; o botão principal responde
     * ao Enter e recebe o foco.
     */
    private void mostrar(JComponent conteudo, JComponent botoes, JButton principal)
    {
        // Drops the previous screen's components first, so only one screen is ever inside corpo.
        corpo.removeAll();
        corpo.add(conteudo, BorderLayout.CENTER);
        Optional.ofNullable(botoes).ifPresent(b ->
        {
            // Separates the button row from the content with a one-pixel top line plus 14 pixels
            // of padding.
            b.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, Visual.LINHA),
                    BorderFactory.createEmptyBorder(14, 0, 0, 0)));
            corpo.add(b, BorderLayout.SOUTH);
        });

        // Enter presses this button from any field in the window; passing null removes the
        // previous screen's default.
        getRootPane().setDefaultButton(principal);

        // Children of a visible container were replaced, so it must be laid out and painted again
        // or the old screen would stay on screen.
        corpo.revalidate();
        corpo.repaint();
        Optional.ofNullable(principal).ifPresent(JComponent::requestFocusInWindow);
    }

    // ===== peças de montagem =================================================

    private static JPanel coluna()
    {
        // Vertical box that is not opaque, so the white background of corpo shows through.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        return p;
    }

    /**
     * BoxLayout lines children up by alignmentX, and mixed alignments shift them around, so every
     * child of a column is set to the left edge.
     */
    private static JComponent aEsquerda(JComponent c)
    {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        return c;
    }

    private static JPanel linhaDeBotoes(JComponent... botoes)
    {
        // Buttons keep the order they are passed, right-aligned with 10-pixel gaps, so the last
        // argument ends up at the right edge; callers put the main button last.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        p.setOpaque(false);
        Arrays.stream(botoes).forEach(p::add);
        return p;
    }

    /**
     * Coloured message box. The text is HTML, so callers can use tags such as <b>, and each
     * newline becomes <br>. The fixed 470-pixel div width makes the label wrap long lines instead
     * of growing wider.
     */
    private static JComponent caixaDeMensagem(String texto, Color fundo, Color cor)
    {
        JLabel l = Visual.texto("<html><div style='width:470px'>"
                + texto.replace("\n", "<br>") + "</div></html>", 15, cor);
        // A JLabel only paints its background when opaque, so without this the coloured fill would
        // not show.
        l.setOpaque(true);
        l.setBackground(fundo);
        l.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        return aEsquerda(l);
    }

    // ===== telas =============================================================

    /** Tela inicial: procura o PostgreSQL (e o servidor local) em segundo plano. */
    void procurar()
    {
        // Progress screen with no buttons; the worker below replaces it once the search ends.
        JPanel p = coluna();
        p.add(aEsquerda(Visual.negrito("Procurando o PostgreSQL deste computador...", 17, Visual.TEXTO)));
        p.add(Box.createVerticalStrut(8));
        p.add(aEsquerda(Visual.texto("Isso leva poucos segundos.", 15, Visual.CINZA)));
        mostrar(p, null);

        // Search runs off the event thread. It writes instalacoes, postgres, servidor and conexao,
        // and done, on the event thread, reads them to choose the next screen.
        new SwingWorker<Void, Void>()
        {
            // Error kept for the message shown when no port accepts the default login.
            private SQLException falha;

            @Override
            protected Void doInBackground()
            {
                // If nothing is found, the method returns early and postgres keeps its earlier
                // value, which is null on the first search.
                instalacoes = LocalizadorPostgres.localizar();
                if (instalacoes.isEmpty()) return null;
                postgres = instalacoes.get(0);

                // Tenta entrar no servidor local, com o usuário e a senha padrão,
                // em cada porta conhecida e na 5432, para descobrir a versão e a
                // lista de bancos.
                List<Integer> portas = Stream.concat(
                        instalacoes.stream().map(InstalacaoPostgres::getPorta)
                                .filter(Optional::isPresent).map(Optional::get),
                        Stream.of(Conexao.PORTA_PADRAO))
                        .distinct().collect(Collectors.toList());

                for (Integer porta : portas)
                {
                    try
                    {
                        // The first port that answers wins: the server data and that connection
                        // are kept, and the loop stops.
                        Conexao tentativa = Conexao.padrao(porta);
                        servidor = tentativa.consultar();
                        conexao = tentativa;
                        return null;
                    }
                    catch (SQLException e)
                    {
                        // Example: port 5433 refuses the connection and 5432 rejects the password;
                        // falha first holds the 5433 error, then the 28P01 one. conexao moves to
                        // 5432, so the form opens on the port where only the password was wrong.
                        if (falha == null || "28P01".equals(e.getSQLState()))
                        {
                            falha = e;
                            conexao = Conexao.padrao(porta);
                        }
                        // Guarda a primeira falha, ou a de senha errada (28P01).
                    }
                }
                return null;
            }

            // Screen choice in this order: no installation, then no working login, then the
            // database list.
            @Override
            protected void done()
            {
                if (postgres == null) { semPostgres(); return; }
                if (servidor == null)
                {
                    // With at least one failed port, falha is set and explained; the fixed text
                    // covers the case where no port was tried.
                    pedirConexao(Optional.ofNullable(falha).map(Conexao::explicar)
                            .orElse("Não foi possível entrar no PostgreSQL "
                                    + "com o usuário e a senha padrão."));
                    return;
                }
                // pg_dump must be chosen before mostrarBancos, because that screen compares its
                // version with the server's.
                escolherPgDump();
                mostrarBancos();
            }
        }.execute();
    }

    /** Troca o pg_dump pelo que serve à versão do servidor, se houver um. */
    private void escolherPgDump()
    {
        // Keeps the current pg_dump when no installation fits the server version; mostrarBancos
        // then warns about the mismatch.
        LocalizadorPostgres.paraOServidor(instalacoes, servidor.getVersaoComparavel())
                .ifPresent(i -> postgres = i);
    }

    /** Não achou o PostgreSQL: deixa o usuário apontar a pasta dele. */
    private void semPostgres()
    {
        // Warning screen with two ways out: search again, or pick a folder, which then tries to
        // connect.
        JPanel p = coluna();
        p.add(caixaDeMensagem(
                "Não encontrei o PostgreSQL neste computador.\n"
                        + "Se ele estiver instalado em outro lugar, "
                        + "mostre a pasta <b>bin</b> dele (onde fica o pg_dump.exe).",
                Visual.FUNDO_AVISO, Visual.VERMELHO));
        p.add(Box.createVerticalGlue());

        // Picking a folder is the default button, so Enter opens the folder chooser.
        JButton escolher = Visual.botao("Escolher a pasta do PostgreSQL", Visual.AZUL);
        escolher.addActionListener(e -> escolherPasta(this::procurarDeNovoComAPasta));
        JButton procurar = Visual.link("Procurar de novo");
        procurar.addActionListener(e -> procurar());
        mostrar(p, linhaDeBotoes(procurar, escolher), escolher);
    }

    /**
     * Abre o seletor de pasta e procura um pg_dump nela.
     * @param depois ação quando achar
     */
    private void escolherPasta(Runnable depois)
    {
        // The chooser starts at C:\ when the OS name contains "win" and at / otherwise.
        JFileChooser escolha = new JFileChooser(new File(
                System.getProperty("os.name", "").toLowerCase().contains("win")
                        ? "C:\\" : "/"));
        escolha.setDialogTitle("Pasta bin do PostgreSQL (onde fica o pg_dump)");
        escolha.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Cancelling the chooser changes nothing and does not run the callback.
        if (escolha.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

        // A folder without a usable pg_dump leaves instalacoes and postgres unchanged and only
        // shows a warning.
        Optional<InstalacaoPostgres> achada =
                LocalizadorPostgres.daPasta(escolha.getSelectedFile());
        if (achada.isPresent())
        {
            // The chosen folder goes in front of the list and becomes the pg_dump in use before
            // the callback runs, so the next screen already shows it.
            instalacoes.add(0, achada.get());
            postgres = achada.get();
            depois.run();
        }
        else
        {
            caixaRapida("Essa pasta não tem o pg_dump. Escolha a pasta <b>bin</b> "
                    + "do PostgreSQL.");
        }
    }

    /**
     * Used after a folder is picked on the not-found screen. The form is built first, with
     * postgres now set, and conectar replaces it at once with its progress screen, using the
     * connection from the search or the defaults.
     */
    private void procurarDeNovoComAPasta()
    {
        // A pasta bin já está em instalacoes[0]; basta voltar a conectar.
        pedirConexao(null);
        conectar(conexao);
    }

    private void caixaRapida(String texto)
    {
        // Modal warning. Callers may pass <b> tags because the text is wrapped in HTML with a
        // 320-pixel width.
        JOptionPane.showMessageDialog(this,
                "<html><div style='width:320px'>" + texto + "</div></html>",
                "Backup GalriNia", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Tela de conexão. Os quatro campos já vêm preenchidos com a conexão atual.
     * @param motivo explicação do erro anterior (ou null)
     */
    private void pedirConexao(String motivo)
    {
        // The reason box appears above the fields only when motivo is not null.
        JPanel p = coluna();
        if (motivo != null)
        {
            p.add(caixaDeMensagem(motivo, Visual.FUNDO_AVISO, Visual.VERMELHO));
            p.add(Box.createVerticalStrut(14));
        }

        // Fields are filled from conexao, so a failed attempt comes back with the values typed
        // before.
        JTextField servidorCampo = Visual.campo(conexao.getServidor());
        JTextField portaCampo = Visual.campo(String.valueOf(conexao.getPorta()));
        JTextField usuarioCampo = Visual.campo(conexao.getUsuario());
        JPasswordField senhaCampo = Visual.senha(conexao.getSenha());

        JPanel grade = new JPanel(new GridBagLayout());
        grade.setOpaque(false);
        Object[][] linhas =
        {
            {"Servidor", servidorCampo},
            {"Porta", portaCampo},
            {"Usuário", usuarioCampo},
            {"Senha", senhaCampo},
        };
        // Each row i of the grid holds a grey label in column 0 and its field in column 1; only
        // the field column takes the extra width.
        for (int i = 0; i < linhas.length; i++)
        {
            GridBagConstraints r = new GridBagConstraints();
            r.gridx = 0; r.gridy = i;
            r.anchor = GridBagConstraints.WEST;
            r.insets = new Insets(4, 0, 4, 16);
            grade.add(Visual.texto((String) linhas[i][0], 15, Visual.CINZA), r);

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 1; c.gridy = i;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(4, 0, 4, 0);
            grade.add((JComponent) linhas[i][1], c);
        }
        p.add(aEsquerda(grade));
        p.add(Box.createVerticalStrut(6));
        // Shows the bin folder of the pg_dump in use; postgres must not be null here.
        p.add(aEsquerda(Visual.texto("<html>PostgreSQL: "
                + postgres.getBin().getAbsolutePath() + "</html>", 13, Visual.CINZA)));
        p.add(Box.createVerticalGlue());

        JButton entrar = Visual.botao("Conectar", Visual.AZUL);
        entrar.addActionListener(e ->
        {
            // A port that is not a whole number stops the attempt: a warning is shown and the port
            // field gets the focus, with no connection made.
            int porta;
            try { porta = Integer.parseInt(portaCampo.getText().trim()); }
            catch (NumberFormatException ex)
            { caixaRapida("A porta tem que ser um número (o padrão é 5432)."); portaCampo.requestFocusInWindow(); return; }
            // The password is read from its char array into a String to build the new connection.
            conectar(new Conexao(servidorCampo.getText(), porta, usuarioCampo.getText(),
                    new String(senhaCampo.getPassword())));
        });

        /* Deixa apontar outra pasta bin do PostgreSQL e volta a esta tela. */
        JButton pasta = Visual.link("Outra pasta do PostgreSQL");
        // After another folder is picked, this screen is rebuilt with the same reason, so the
        // error message stays on screen.
        pasta.addActionListener(e -> escolherPasta(() -> pedirConexao(motivo)));

        // Conectar is the default button, so Enter from any field submits.
        mostrar(p, linhaDeBotoes(pasta, entrar), entrar);
        // Scheduled after mostrar, which focuses the Conectar button, so this later call moves the
        // focus to a field. It goes to the password when the reason mentions "senha" and to the
        // server field otherwise; Enter still presses Conectar.
        SwingUtilities.invokeLater(() -> (motivo != null && motivo.contains("senha")
                ? senhaCampo : servidorCampo).requestFocusInWindow());
    }

    /** Conecta em segundo plano. */
    private void conectar(Conexao tentativa)
    {
        // Progress screen showing host:port, for example "Conectando em localhost:5432...".
        JPanel p = coluna();
        p.add(aEsquerda(Visual.negrito("Conectando em " + tentativa.getServidor()
                + ":" + tentativa.getPorta() + "...", 17, Visual.TEXTO)));
        mostrar(p, null);

        // consultar runs off the event thread; any exception it throws comes back through get in
        // done.
        new SwingWorker<Conexao.Servidor, Void>()
        {
            @Override
            protected Conexao.Servidor doInBackground() throws Exception
            {
                return tentativa.consultar();
            }

            @Override
            protected void done()
            {
                // Stored even on failure, so the reopened form keeps the values just typed.
                conexao = tentativa;
                try
                {
                    servidor = get();
                    escolherPgDump();
                    mostrarBancos();
                }
                catch (Exception e)
                {
                    // get wraps the worker's exception in an ExecutionException, so the cause is
                    // unwrapped first. A SQLException gets the friendly text from
                    // Conexao.explicar; anything else shows its message, or "null" if it has none.
                    Throwable causa = e.getCause() != null ? e.getCause() : e;
                    pedirConexao(causa instanceof SQLException
                            ? Conexao.explicar((SQLException) causa)
                            : String.valueOf(causa.getMessage()));
                }
            }
        }.execute();
    }

    /** Nome que o usuário vê para um banco (padrão, ou o que ele escolheu). */
    private String rotulo(String banco)
    {
        // A label chosen on the last backup click wins over the catalogue label. The default is
        // computed on every call, even when a stored label exists.
        return rotulos.getOrDefault(banco, BancoConhecido.rotulo(banco));
    }

    /** Tela principal: lista os sistemas, com o banco achado ou a escolher. */
    private void mostrarBancos()
    {
        // Rebuilt from the servidor fetched last; returning here does not query the server's
        // database list again.
        JPanel p = coluna();

        p.add(caixaDeMensagem("✔ PostgreSQL " + servidor.getVersaoTexto()
                + " na porta " + conexao.getPorta()
                + " (usuário " + conexao.getUsuario() + ")",
                Visual.FUNDO_OK, Visual.VERDE_TEXTO));

        /* Compara a versão principal do pg_dump com a do servidor. */
        long majorServidor = LocalizadorPostgres.major(servidor.getVersaoComparavel());
        long majorPgDump = LocalizadorPostgres.major(postgres.getVersaoNumerica());
        if (majorPgDump != majorServidor)
        {
            p.add(Box.createVerticalStrut(8));
            p.add(caixaDeMensagem(majorPgDump < majorServidor
                    ? "O pg_dump encontrado (" + postgres.getVersao() + ") é mais velho "
                            + "que o servidor e não consegue copiar. Mostre a pasta bin "
                            + "do PostgreSQL " + servidor.getVersaoTexto()
                            + " em \"Outra pasta do PostgreSQL\"."
                    : "Não achei o pg_dump " + servidor.getVersaoTexto()
                            + "; vou usar o " + postgres.getVersao()
                            + ". O backup só restaura em PostgreSQL "
                            + postgres.getVersao() + " ou mais novo.",
                    Visual.FUNDO_AVISO, Visual.VERMELHO));
        }

        p.add(Box.createVerticalStrut(14));

        // Candidates for systems whose expected database is missing: server databases that match
        // no known system, leaving out the "postgres" database in any case.
        List<String> outros = servidor.getBancos().stream()
                .filter(b -> !BancoConhecido.doBanco(b).isPresent()
                        && !"postgres".equalsIgnoreCase(b))
                .collect(Collectors.toList());

        JPanel lista = coluna();
        lista.add(aEsquerda(Visual.negrito("Sistemas para copiar:", 16, Visual.TEXTO)));
        lista.add(Box.createVerticalStrut(8));

        List<LinhaSistema> linhas = new ArrayList<>();
        // One row per known system, in catalogue order. It is either a checked box naming the
        // database found, or an unchecked box with a combo for choosing another database.
        Arrays.stream(BancoConhecido.values()).forEach(sistema ->
        {
            // Database names are matched ignoring case, and the server's own spelling is kept for
            // the backup.
            Optional<String> achado = servidor.getBancos().stream()
                    .filter(b -> b.equalsIgnoreCase(sistema.getBanco()))
                    .findFirst();

            if (achado.isPresent())
            {
                JCheckBox caixa = Visual.caixa(sistema.getSistema() + "   ·   banco "
                        + achado.get(), true);
                linhas.add(new LinhaSistema(sistema, caixa, null, achado.get()));
                lista.add(aEsquerda(caixa));
            }
            else
            {
                JCheckBox caixa = Visual.caixa(sistema.getSistema(), false);
                // The combo lists the placeholder and then the candidates; with no candidates it
                // is disabled and never added to the row.
                JComboBox<String> banco = new JComboBox<>(Stream
                        .concat(Stream.of(ESCOLHA), outros.stream()).toArray(String[]::new));
                banco.setFont(Visual.fonte(Font.PLAIN, 15));
                banco.setEnabled(!outros.isEmpty());

                JLabel nota = Visual.texto(outros.isEmpty()
                        ? "banco \"" + sistema.getBanco() + "\" não está neste servidor"
                        : "banco \"" + sistema.getBanco() + "\" não encontrado; se for outro nome, escolha:",
                        13, Visual.CINZA);

                /* Marcou o sistema → já "pede" o banco (se ainda não escolheu). */
                caixa.addActionListener(e ->
                {
                    // Checking a box that has no database yet does not stay pending. With no
                    // candidates it is unchecked again with a warning; otherwise the combo opens
                    // at once so a database can be picked.
                    if (caixa.isSelected() && banco.getSelectedIndex() <= 0)
                    {
                        if (outros.isEmpty())
                        {
                            caixa.setSelected(false);
                            caixaRapida("O banco do " + sistema.getSistema() + " (\""
                                    + sistema.getBanco() + "\") não está neste servidor.");
                        }
                        else
                        {
                            banco.requestFocusInWindow();
                            banco.showPopup();
                        }
                    }
                });
                /* Escolheu um banco → já marca a caixa desse sistema. */
                banco.addActionListener(e -> caixa.setSelected(banco.getSelectedIndex() > 0));
                linhas.add(new LinhaSistema(sistema, caixa, banco, null));

                JPanel linha = new JPanel(new BorderLayout(10, 0));
                linha.setOpaque(false);
                linha.add(caixa, BorderLayout.WEST);
                if (!outros.isEmpty()) linha.add(banco, BorderLayout.EAST);
                lista.add(aEsquerda(linha));
                // The 34-pixel left gap indents the note under the checkbox text instead of the
                // box itself.
                JPanel recuo = new JPanel(new FlowLayout(FlowLayout.LEFT, 34, 0));
                recuo.setOpaque(false);
                recuo.add(nota);
                lista.add(aEsquerda(recuo));
            }
            lista.add(Box.createVerticalStrut(8));
        });

        /* Lista rolável: com muitos sistemas ela não cabe na janela. */
        JScrollPane rolagem = new JScrollPane(lista);
        // No border and a transparent viewport, so the list blends into the white screen; a unit
        // increment of 16 makes each scroll-wheel step move a readable distance.
        rolagem.setBorder(null);
        rolagem.setOpaque(false);
        rolagem.getViewport().setOpaque(false);
        rolagem.getVerticalScrollBar().setUnitIncrement(16);
        rolagem.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(rolagem);

        // Shows the folder the backup will be written to, the same one fazerBackup uses.
        JLabel destino = Visual.texto("<html>Salva em: "
                + AreaDeTrabalho.pasta().getAbsolutePath() + "</html>", 13, Visual.CINZA);
        p.add(Box.createVerticalStrut(8));
        p.add(aEsquerda(destino));
        p.add(Box.createVerticalStrut(12));

        JButton fazer = Visual.botao("Fazer backup", Visual.VERDE);
        fazer.setFont(Visual.fonte(Font.BOLD, 18));
        // Checks that every checked system has a database, then fills rotulos, then starts the
        // backup.
        fazer.addActionListener(e ->
        {
            /* Todo sistema marcado precisa de um banco. */
            if (linhas.stream().anyMatch(l -> l.caixa.isSelected()
                    && !l.bancoEscolhido().isPresent()))
            {
                caixaRapida("Escolha o banco de cada sistema marcado.");
                return;
            }
            // rotulos is rebuilt on each click. putIfAbsent keys it by database, so two systems
            // pointed at the same database give one backup, labelled with the first system. The
            // map keeps catalogue order, which sets the order of the dumps.
            rotulos.clear();
            linhas.stream().filter(l -> l.caixa.isSelected()).forEach(l ->
                    rotulos.putIfAbsent(l.bancoEscolhido().get(),
                            l.sistema.getSistema() + "  (" + l.bancoEscolhido().get() + ")"));
            List<String> escolhidos = new ArrayList<>(rotulos.keySet());
            // An empty list means nothing was checked; the backup does not start.
            if (escolhidos.isEmpty()) { caixaRapida("Marque pelo menos um sistema."); return; }
            fazerBackup(escolhidos);
        });

        JButton trocar = Visual.link("Outro servidor ou usuário");
        trocar.addActionListener(e -> pedirConexao(null));

        /* Versões diferentes: deixa apontar a pasta de outro PostgreSQL. */
        JButton outraPasta = Visual.link("Outra pasta do PostgreSQL");
        // After a new folder is picked this screen is rebuilt, so the version check runs again
        // with the new pg_dump.
        outraPasta.addActionListener(e -> escolherPasta(this::mostrarBancos));

        /* pg_dump mais velho que o servidor não consegue copiar. */
        fazer.setEnabled(majorPgDump >= majorServidor);

        // The extra folder link only appears when the major versions differ; fazer stays the
        // default button even when it is disabled.
        mostrar(p, majorPgDump == majorServidor
                ? linhaDeBotoes(trocar, fazer)
                : linhaDeBotoes(outraPasta, trocar, fazer), fazer);
    }

    /** Faz o backup dos bancos marcados em segundo plano, um por vez. */
    private void fazerBackup(List<String> bancos)
    {
        // Builds one status line per database before starting, all marked as waiting.
        JPanel p = coluna();
        p.add(aEsquerda(Visual.negrito("Fazendo o backup... não feche esta janela.",
                17, Visual.TEXTO)));
        p.add(Box.createVerticalStrut(12));

        // Status labels keyed by database name, so the worker's updates can find their line.
        Map<String, JLabel> situacao = new LinkedHashMap<>();
        bancos.forEach(b ->
        {
            JLabel l = Visual.texto("•  " + rotulo(b) + ": aguardando", 16, Visual.CINZA);
            situacao.put(b, l);
            p.add(aEsquerda(l));
            p.add(Box.createVerticalStrut(6));
        });
        mostrar(p, null);

        // The destination folder is read once on the event thread and shared by every dump and by
        // the final screen.
        File pasta = AreaDeTrabalho.pasta();
        // Databases are dumped one after another. Each step is published as {database, status
        // text, colour} and shown by process on the event thread.
        new SwingWorker<Void, Object[]>()
        {
            // Filled by the worker thread and read only in done, after the loop has ended.
            private final List<File> feitos = new ArrayList<>();
            private final List<String> erros = new ArrayList<>();

            @Override
            protected Void doInBackground()
            {
                for (String banco : bancos)
                {
                    publish(new Object[]{banco, "copiando...", Visual.AZUL});
                    try
                    {
                        // A failure here only fails this database: its message is kept and the
                        // loop goes on to the next one.
                        File zip = ExecutorBackup.executar(postgres, conexao, banco, pasta);
                        feitos.add(zip);
                        publish(new Object[]{banco, "pronto ("
                                + ExecutorBackup.tamanho(zip.length()) + ")", Visual.VERDE_TEXTO});
                    }
                    catch (Exception e)
                    {
                        erros.add(rotulo(banco) + ": " + e.getMessage());
                        publish(new Object[]{banco, "não foi possível", Visual.VERMELHO});
                    }
                }
                return null;
            }

            @Override
            protected void process(List<Object[]> passos)
            {
                passos.forEach(s ->
                {
                    JLabel l = situacao.get(s[0]);
                    l.setText("•  " + rotulo((String) s[0]) + ": " + s[1]);
                    l.setForeground((Color) s[2]);
                });
            }

            @Override
            protected void done()
            {
                // Called after the loop ends, whether each dump worked or not.
                concluido(pasta, feitos, erros);
            }
        }.execute();
    }

    /** Tela final: resultado e um botão para abrir a Área de Trabalho. */
    private void concluido(File pasta, List<File> feitos, List<String> erros)
    {
        JPanel p = coluna();

        // Each successful file is listed in bold with its size; the box is left out when nothing
        // worked.
        if (!feitos.isEmpty())
        {
            p.add(caixaDeMensagem("✔ Backup pronto na Área de Trabalho:\n"
                    + feitos.stream().map(f -> "<b>" + f.getName() + "</b> ("
                            + ExecutorBackup.tamanho(f.length()) + ")")
                    .collect(Collectors.joining("\n")), Visual.FUNDO_OK, Visual.VERDE_TEXTO));
            p.add(Box.createVerticalStrut(10));
        }
        if (!erros.isEmpty())
        {
            // Errors are joined by newline; "<" is escaped so messages do not break the HTML
            // label, and newlines become <br> here already.
            p.add(caixaDeMensagem("Não foi possível copiar:\n"
                    + String.join("\n", erros).replace("<", "&lt;").replace("\n", "<br>"),
                    Visual.FUNDO_AVISO, Visual.VERMELHO));
        }

        p.add(Box.createVerticalGlue());

        JButton abrir = Visual.botao("Abrir a Área de Trabalho", Visual.AZUL);
        abrir.addActionListener(e ->
        {
            // Opening the folder can fail, for example where the desktop is not supported; the
            // user then gets the path to open it by hand.
            try { Desktop.getDesktop().open(pasta); }
            catch (Exception ex) { caixaRapida("Não consegui abrir a pasta: " + pasta.getAbsolutePath()); }
        });
        JButton fechar = Visual.botao("Fechar", Visual.CINZA);
        fechar.addActionListener(e -> dispose());
        JButton denovo = Visual.link("Fazer outro backup");
        // Goes back to the list with the same server and pg_dump, and the checkboxes start over
        // from their defaults.
        denovo.addActionListener(e -> mostrarBancos());

        // When any database failed, Enter opens the folder instead of closing the window.
        mostrar(p, linhaDeBotoes(denovo, abrir, fechar), erros.isEmpty() ? fechar : abrir);
    }

    /**
     * Linha da lista de sistemas: a caixa de marcar e, quando o banco não foi
     * achado, o seletor ao lado dela. O banco a usar é sempre
     * {@link #bancoEscolhido()} — achado ou escolhido.
     */
    private static final class LinhaSistema
    {
        /**
         * Each row has either a found database name (achado) or a combo (banco); mostrarBancos
         * never sets both.
         */
        final BancoConhecido sistema;
        final JCheckBox caixa;
        final JComboBox<String> banco;
        final String achado;

        LinhaSistema(BancoConhecido sistema, JCheckBox caixa,
                     JComboBox<String> banco, String achado)
        {
            this.sistema = sistema;
            this.caixa = caixa;
            this.banco = banco;
            this.achado = achado;
        }

        /**
         * A found name wins over the combo. A combo counts only past the placeholder at index 0,
         * and the -1 of an empty selection also gives empty.
         */
        Optional<String> bancoEscolhido()
        {
            if (achado != null) return Optional.of(achado);
            return banco != null && banco.getSelectedIndex() > 0
                    ? Optional.of((String) banco.getSelectedItem())
                    : Optional.empty();
        }
    }
}
