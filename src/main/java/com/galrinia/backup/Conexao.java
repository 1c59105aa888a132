package com.galrinia.backup;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A conexão como o usuário digitou: servidor, porta, usuário e senha, com os
 * valores padrão no lugar do que vier vazio.
 */
public final class Conexao {

    public static final String SERVIDOR_PADRAO = "localhost";
    public static final int PORTA_PADRAO = 5432;
    public static final String USUARIO_PADRAO = "postgres";
    public static final String SENHA_PADRAO = "<senha-padrao>";

    private final String servidor;
    private final int porta;
    private final String usuario;
    private final String senha;

    public Conexao(String servidor, int porta, String usuario, String senha) {
        // Blank fields fall back to the defaults. The password is not trimmed, so surrounding
        // spaces stay part of it, and null becomes empty.
        this.servidor = servidor == null || servidor.trim().isEmpty() ? SERVIDOR_PADRAO : servidor.trim();
        // Zero or a negative port means the default 5432.
        this.porta = porta <= 0 ? PORTA_PADRAO : porta;
        this.usuario = usuario == null || usuario.trim().isEmpty() ? USUARIO_PADRAO : usuario.trim();
        this.senha = senha == null ? "" : senha;
    }

    /** A conexão padrão do próprio computador, na porta informada. */
    public static Conexao padrao(int porta) {
        return new Conexao(SERVIDOR_PADRAO, porta, USUARIO_PADRAO, SENHA_PADRAO);
    }

    public String getServidor() {
        return servidor;
    }

    public int getPorta() {
        return porta;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getSenha() {
        return senha;
    }

    /** O que a consulta de uma conexão devolve: a versão do servidor e os bancos dele. */
    public static final class Servidor {

        private final int versao;
        private final List<String> bancos;

        public Servidor(int versao, List<String> bancos) {
            this.versao = versao;
            this.bancos = bancos;
        }

        public int getVersao() {
            return versao;
        }

        public List<String> getBancos() {
            return bancos;
        }

        /** A versão em texto, como "14.6" ou "9.6.24". */
        public String getVersaoTexto() {
            // This is read from server_version_num. From version 10 on there are two parts: 140006
            // gives "14.6", while 90624 gives "9.6.24".
            return versao >= 100000 ? (versao / 10000) + "." + (versao % 10000)
                    : (versao / 10000) + "." + (versao / 100 % 100) + "." + (versao % 100);
        }

        /**
         * A versão como um número comparável: versão principal em milhões, a
         * secundária em milhares e a correção nas unidades.
         */
        public long getVersaoComparavel() {
            // 140006 gives 14000006 and 90624 gives 9006024. Minor and patch stay below one
            // million, so any higher major compares higher.
            return versao >= 100000 ? (versao / 10000) * 1000000L + (versao % 10000)
                    : (versao / 10000) * 1000000L + (versao / 100 % 100) * 1000L + versao % 100;
        }
    }

    /**
     * Abre a conexão, lê a versão e os bancos disponíveis nela, esperando no
     * máximo cinco segundos para conectar.
     */
    public Servidor consultar() throws SQLException {
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            throw new SQLException("driver do PostgreSQL nao encontrado", e);
        }
        Properties props = new Properties();
        props.setProperty("user", usuario);
        props.setProperty("password", senha);
        // Both timeouts are in seconds.
        props.setProperty("connectTimeout", "5");
        props.setProperty("loginTimeout", "5");
        // A server name with ":" is an IPv6 literal and must go in brackets in the URL. The
        // connection goes to the "postgres" database, from which the others are listed.
        String url = "jdbc:postgresql://" + (servidor.contains(":") ? "[" + servidor + "]" : servidor)
                + ":" + porta + "/postgres";
        int versao;
        List<String> bancos = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url, props);
             Statement s = c.createStatement()) {
            try (ResultSet r = s.executeQuery("show server_version_num")) {
                // With no row the version stays 0.
                versao = r.next() ? Integer.parseInt(r.getString(1).trim()) : 0;
            }
            // Templates and databases that refuse connections are left out, and the list comes
            // sorted by name.
            try (ResultSet r = s.executeQuery(
                    "select datname from pg_database where not datistemplate and datallowconn order by datname")) {
                while (r.next()) {
                    bancos.add(r.getString(1));
                }
            }
        }
        return new Servidor(versao, bancos);
    }

    /** A causa que o SQLState ou a mensagem do erro apontam, em português para o usuário. */
    public static String explicar(SQLException e) {
        // A null state or message becomes empty, so the checks below need no null test.
        String estado = e.getSQLState() == null ? "" : e.getSQLState();
        String msg = e.getMessage() == null ? "" : e.getMessage();
        // Authentication is tested before connection failures. SQLState 28P01 and 28000 are
        // authorization failures, and the texts catch the message in English or Portuguese.
        if ("28P01".equals(estado) || "28000".equals(estado)
                || msg.contains("password authentication failed")
                || msg.contains("autenticação do tipo senha falhou")
                || msg.contains("autenticacao")) {
            return "Usuário ou senha não conferem. Informe o usuário e a senha do PostgreSQL deste computador.";
        }
        // SQLState class 08 covers connection failures.
        if (estado.startsWith("08") || msg.contains("Connection refused") || msg.contains("conexão recusada")) {
            return "O PostgreSQL não respondeu neste servidor e porta. Confira se o serviço está ligado e qual porta ele usa.";
        }
        return "Não foi possível entrar no PostgreSQL: " + msg;
    }
}
