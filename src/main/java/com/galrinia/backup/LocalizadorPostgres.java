package com.galrinia.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Acha as instalações do PostgreSQL da máquina: os serviços do Windows e as
 * pastas tradicionais.
 *
 * <p>Para um serviço, a linha do binário no SCM aponta o pg_ctl, que nos dá a
 * pasta bin, e o "-D" com a pasta de dados; o postgresql.conf dá a porta.
 */
public final class LocalizadorPostgres {

    /**
     * Read once at class load. It decides which searches run and how rodar decodes command output.
     */
    private static final boolean WINDOWS = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).contains("win");

    private LocalizadorPostgres() {
    }

    /** Tudo que deu pra achar, sem repetição, já ordenado. */
    public static List<InstalacaoPostgres> localizar() {
        // Keyed by the canonical path of the bin folder, so one folder reached twice counts once.
        // putIfAbsent keeps the first entry, which is why services go in before the folder scan:
        // their entry carries the port and the running state.
        Map<String, InstalacaoPostgres> achadas = new LinkedHashMap<>();
        if (WINDOWS) {
            servicosDoWindows().forEach(i -> achadas.putIfAbsent(chave(i.getBin()), i));
        }
        pastasConhecidas().stream()
                .filter(LocalizadorPostgres::temPgDump)
                .forEach(bin -> achadas.putIfAbsent(chave(bin),
                        new InstalacaoPostgres(bin, versaoDoPgDump(bin), null, false, "pasta")));
        return ordenar(new ArrayList<>(achadas.values()));
    }

    /**
     * Ordena do melhor pro pior: serviço rodando primeiro, depois versão mais
     * nova.
     */
    static List<InstalacaoPostgres> ordenar(List<InstalacaoPostgres> instalacoes) {
        // Booleans sort false before true, hence reversed. Versions break ties newest first, and
        // equal entries keep insertion order because sorted is stable on this ordered stream.
        return instalacoes.stream()
                .sorted(Comparator.comparing(InstalacaoPostgres::isServicoLigado).reversed()
                        .thenComparing(Comparator.comparingLong(
                                InstalacaoPostgres::getVersaoNumerica).reversed()))
                .collect(Collectors.toList());
    }

    /**
     * A versão principal pelo esquema novo: 17.x → 17000, 18.x → 18000.
     * Antes da 10 a principal inclui o segundo número: 9.6.x → 9006.
     */
    static long major(long versaoComparavel) {
        // 17.2.0 is 17002000, giving 17 and then 17000. 9.6.2 is 9006002, giving 9 and then 9006.
        // Every pre-10 major stays below 10000, so the two schemes compare correctly.
        long primeiro = versaoComparavel / 1_000_000;
        return primeiro >= 10 ? primeiro * 1000 : versaoComparavel / 1000;
    }

    /**
     * O bin da mesma versão que o servidor; na falta dela, a mais antiga entre
     * as mais novas; se o servidor já for mais novo que tudo, devolve vazio.
     */
    public static Optional<InstalacaoPostgres> paraOServidor(
            List<InstalacaoPostgres> instalacoes, long versaoDoServidor) {
        // versaoDoServidor uses the versaoNumerica encoding. findFirst takes the first match in
        // list order, so pass the list from ordenar to prefer a running service. A server on 15
        // with 14, 16 and 17 installed gets 16. With only 14 it gets empty, since an older major
        // is never chosen.
        long alvo = major(versaoDoServidor);
        Optional<InstalacaoPostgres> mesma = instalacoes.stream()
                .filter(i -> major(i.getVersaoNumerica()) == alvo).findFirst();
        return mesma.isPresent() ? mesma
                : instalacoes.stream()
                        .filter(i -> major(i.getVersaoNumerica()) > alvo)
                        .min(Comparator.comparingLong(InstalacaoPostgres::getVersaoNumerica));
    }

    /** Valida uma pasta escolhida à mão: ela, o bin dela ou pgsql/bin. */
    public static Optional<InstalacaoPostgres> daPasta(File pasta) {
        // The candidates are tried in this order and the first holding pg_dump wins. The port
        // stays unknown and the entry is never marked running.
        return Stream.of(pasta, new File(pasta, "bin"), new File(pasta, "pgsql" + File.separator + "bin"))
                .filter(LocalizadorPostgres::temPgDump)
                .findFirst()
                .map(bin -> new InstalacaoPostgres(bin, versaoDoPgDump(bin), null, false, "escolhida"));
    }

    // ------------------------------------------------------------------
    // Serviços do Windows
    // ------------------------------------------------------------------

    private static List<InstalacaoPostgres> servicosDoWindows() {
        // One listing, then two more sc calls for each matching service.
        return nomesDeServicosPostgres(rodar("sc", "query", "type=", "service", "state=", "all"))
                .stream()
                .map(nome -> doServico(nome, rodar("sc", "qc", nome, "5000"), rodar("sc", "query", nome)))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /** Monta a instalação de um serviço a partir das saídas de "sc qc" e "sc query". */
    private static Optional<InstalacaoPostgres> doServico(String nome, String qc, String query) {
        // A service is dropped when its pg_ctl folder has no pg_dump. The port stays null when
        // there is no -D, no postgresql.conf or no port line. Running is a case-sensitive search
        // for "RUNNING" in the sc query text.
        return caminhoDoPgCtl(qc)
                .map(File::getParentFile)
                .filter(LocalizadorPostgres::temPgDump)
                .map(bin -> new InstalacaoPostgres(bin, versaoDoPgDump(bin),
                        pastaDeDados(qc).flatMap(LocalizadorPostgres::portaDoConf).orElse(null),
                        query.contains("RUNNING"), "serviço " + nome));
    }

    /**
     * Nomes dos serviços de postgres, lido do "sc query type= service
     * state= all". Vem só o NOME do serviço; o caminho do binário não está
     * aqui, por isso é preciso uma segunda chamada ("sc qc") pra ter o pg_ctl.
     *
     * Cobre qualquer serviço cujo nome contenha "postgres" ou comece com "pgsql".
     */
    static List<String> nomesDeServicosPostgres(String saidaScQuery) {
        List<String> nomes = new ArrayList<>();
        // Null output yields an empty list.
        Matcher m = NOME_SERVICO.matcher(saidaScQuery == null ? "" : saidaScQuery);
        while (m.find()) {
            String nome = m.group(1).trim();
            // The filter ignores case, so "PostgreSQL-x64-17" and "pgsql-16" both pass.
            if (nome.toLowerCase(Locale.ROOT).contains("postgres")
                    || nome.toLowerCase(Locale.ROOT).startsWith("pgsql")) {
                nomes.add(nome);
            }
        }
        return nomes;
    }

    /**
     * "SERVICE_NAME : postgresql-x64-18" ou, num Windows em português,
     * "NOME_DO_SERVIÇO : postgresql-x64-17" (com "Ç" ou "C"). Tantos
     * serviços quantos houver.
     */
    private static final Pattern NOME_SERVICO = Pattern.compile(
            "(?im)^\\s*(?:SERVICE_NAME|NOME_DO_SERVI[CÇ]O)\\s*:\\s*(.+?)\\s*$");

    /**
     * A linha do binário do serviço: "BINARY_PATH_NAME" (ou
     * "NOME_DO_CAMINHO_BINÁRIO", com "Á" ou "A") e o comando depois dos
     * dois pontos.
     */
    private static final Pattern BINARIO = Pattern.compile(
            "(?im)^\\s*(?:BINARY_PATH_NAME|NOME_DO_CAMINHO_BIN[AÁ]RIO)\\s*:\\s*(.+?)\\s*$");

    private static Optional<String> linhaDoBinario(String saidaScQc) {
        // Only the first binary line is used; null output gives empty.
        Matcher m = BINARIO.matcher(saidaScQc == null ? "" : saidaScQc);
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }

    /** O pg_ctl é a âncora: a partir dele chegamos na pasta bin. */
    static Optional<File> caminhoDoPgCtl(String saidaScQc) {
        return linhaDoBinario(saidaScQc).flatMap(linha -> {
            // A lazy path ending in pg_ctl or pg_ctl.exe, with optional quotes, then a space or
            // the end. "C:\Program Files\PostgreSQL\17\bin\pg_ctl.exe" runservice -N ... yields
            // the path without the quotes. Unquoted paths with spaces match too, as spaces are
            // allowed inside the path.
            Matcher m = Pattern.compile("(?i)\"?([^\"]*?pg_ctl(?:\\.exe)?)\"?(?:\\s|$)").matcher(linha);
            return m.find() ? Optional.of(new File(m.group(1).trim())) : Optional.empty();
        });
    }

    /** A pasta de dados vem no próprio comando, depois do "-D". */
    static Optional<File> pastaDeDados(String saidaScQc) {
        return linhaDoBinario(saidaScQc).flatMap(linha -> {
            // Only the first "-D" counts. A quoted value fills group 1 and a bare one fills group
            // 2, so exactly one is non-null. Lowercase "-d" does not match.
            Matcher m = Pattern.compile("-D\\s+(?:\"([^\"]+)\"|(\\S+))").matcher(linha);
            return m.find()
                    ? Optional.of(new File(Optional.ofNullable(m.group(1)).orElse(m.group(2))))
                    : Optional.empty();
        });
    }

    /** A porta vem do postgresql.conf. Usamos a *última* ocorrência, que é a que vale. */
    static Optional<Integer> portaDoConf(File pastaDeDados) {
        File conf = new File(pastaDeDados, "postgresql.conf");
        if (!conf.isFile()) {
            return Optional.empty();
        }
        try {
            // ISO-8859-1 maps every byte to a char, so decoding cannot fail; the port digits are
            // ASCII either way.
            return portaDoTexto(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** A parte pura: aceita tanto "port = 5432" quanto "port = '5432'". */
    static Optional<Integer> portaDoTexto(String conf) {
        // "port" must start the line after any spaces, so "#port = 5432" is ignored, and
        // "port=5433" needs no spaces. The loop keeps the last match, since a later setting
        // overrides an earlier one.
        Matcher m = Pattern.compile("(?m)^\\s*port\\s*=\\s*'?(\\d+)").matcher(conf == null ? "" : conf);
        Integer porta = null;
        while (m.find()) {
            porta = Integer.valueOf(m.group(1));
        }
        return Optional.ofNullable(porta);
    }

    // ------------------------------------------------------------------
    // Pastas tradicionais
    // ------------------------------------------------------------------

    private static List<File> pastasConhecidas() {
        // Order matters because localizar keeps the first entry per folder, and PATH entries come
        // last.
        List<File> pastas = new ArrayList<>();
        if (WINDOWS) {
            // Unset variables are skipped and repeated strings removed. Different spellings of the
            // same folder are merged later by chave.
            Stream.of(System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)"),
                    System.getenv("ProgramW6432"), "C:\\Program Files", "C:\\Program Files (x86)")
                    .filter(Objects::nonNull)
                    .distinct()
                    .forEach(base -> subpastas(new File(base, "PostgreSQL"))
                            .forEach(v -> pastas.add(new File(v, "bin"))));
            // Instalações dentro das aplicações em C:\opt\<app>
            subpastas(new File("C:\\opt")).forEach(app -> Stream.of(
                            "Dados\\PostgreSQL\\pgsql\\bin", "Dados\\pgsql\\bin", "Dados\\PostgreSQL\\bin",
                            "pgsql\\bin", "PostgreSQL\\bin")
                            .forEach(p -> pastas.add(new File(app, p))));
        } else {
            subpastas(new File("/Library/PostgreSQL")).forEach(v -> pastas.add(new File(v, "bin")));
            subpastas(new File(System.getProperty("user.home"), ".local")).stream()
                    .filter(p -> p.getName().startsWith("pgsql") || p.getName().startsWith("postgres"))
                    .forEach(p -> pastas.add(new File(p, "bin")));
            // These are bin folders themselves, not parents of version folders.
            Stream.of("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin")
                    .forEach(p -> pastas.add(new File(p)));
            subpastas(new File("/usr/lib/postgresql")).forEach(v -> pastas.add(new File(v, "bin")));
        }
        // Empty PATH entries are skipped; otherwise they would become a relative File.
        Optional.ofNullable(System.getenv("PATH"))
                .ifPresent(path -> Arrays.stream(path.split(File.pathSeparator))
                        .filter(p -> !p.trim().isEmpty())
                        .forEach(p -> pastas.add(new File(p))));
        return pastas;
    }

    private static List<File> subpastas(File pasta) {
        // listFiles returns null when the folder is missing or unreadable, which becomes an empty
        // list. Arrays.asList is fixed-size, so callers must only read it.
        File[] filhos = pasta.listFiles(File::isDirectory);
        return filhos == null ? new ArrayList<>() : Arrays.asList(filhos);
    }

    // ------------------------------------------------------------------
    // Versões
    // ------------------------------------------------------------------

    static File executavel(File bin, String nome) {
        File exe = new File(bin, nome + ".exe");
        // The .exe is tried first, for Windows; otherwise the bare name used elsewhere.
        return exe.isFile() ? exe : new File(bin, nome);
    }

    static boolean temPgDump(File bin) {
        // The null check covers a pg_ctl path with no parent folder.
        return bin != null && executavel(bin, "pg_dump").isFile();
    }

    static String versaoDoPgDump(File bin) {
        // Spawns pg_dump once per candidate; if it cannot run, the version is "".
        return versaoDaSaida(rodar(executavel(bin, "pg_dump").getAbsolutePath(), "--version"));
    }

    /** "pg_dump (PostgreSQL) 12.0" ou "pg_dump (PostgreSQL) 18.4 (Debian ...)". */
    static String versaoDaSaida(String saida) {
        // Takes the first number with up to two dotted parts, so "... 18.4 (Debian 18.4-1)" gives
        // "18.4". Output with no digits gives "".
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+){0,2})").matcher(saida == null ? "" : saida);
        return m.find() ? m.group(1) : "";
    }

    /** 9.6.2 vira 9006002; 12 vira 12000000. Servem para ordenar, não para exibir. */
    static long versaoNumerica(String versao) {
        // Missing parts stay 0, so "18.4" becomes 18004000. Non-digits are stripped, and an empty
        // field throws and counts as 0, so "" gives 0. A part above 999 would spill into the next
        // field.
        long[] partes = {0, 0, 0};
        String[] campos = (versao == null ? "" : versao).split("\\.");
        for (int i = 0; i < Math.min(3, campos.length); i++) {
            try {
                partes[i] = Long.parseLong(campos[i].replaceAll("\\D", ""));
            } catch (NumberFormatException e) {
                partes[i] = 0;
            }
        }
        return partes[0] * 1_000_000 + partes[1] * 1000 + partes[2];
    }

    // ------------------------------------------------------------------
    // Mecânica
    // ------------------------------------------------------------------

    private static String chave(File bin) {
        try {
            // Lowercased so paths differing only in case merge, as on Windows. On I/O failure the
            // absolute path is used, without resolving links.
            return bin.getCanonicalPath().toLowerCase(Locale.ROOT);
        } catch (IOException e) {
            return bin.getAbsolutePath().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Roda um comando e devolve a saída unida. No Windows a saída é lida como
     * OEM (CP850), para que o "Ç" de "NOME_DO_SERVIÇO" venha certo.
     */
    static String rodar(String... comando) {
        try {
            // Stderr is merged, so error text comes back as well. Output is read to the end before
            // waiting, so a full pipe cannot stall the child. The exit code is never checked.
            Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
            Charset charset = WINDOWS ? Charset.forName("Cp850") : Charset.defaultCharset();
            StringBuilder saida = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), charset))) {
                r.lines().forEach(l -> saida.append(l).append('\n'));
            }
            p.waitFor(20, TimeUnit.SECONDS);
            return saida.toString();
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
            return "";
        }
    }

}
